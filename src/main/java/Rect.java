/**
 * An axis-aligned box in pixels: left and top are inside it, right and bottom are just past it,
 * as Sprite.fillBounds sets them.
 */
public class Rect
{
  public int left, top, right, bottom;

  public final int getWidth()
  {
    return right - left;
  }

  public final int getHeight()
  {
    return bottom - top;
  }

  /**
   * True when the two boxes share at least one pixel; boxes that only touch do not.
   */
  public final boolean intersects(Rect r)
  {
    return left < r.right && r.left < right && top < r.bottom && r.top < bottom;
  }
}
