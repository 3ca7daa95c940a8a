/**
 * The box PoolCanvas builds for the table, the pockets, the menu layout and a ball in the pocket
 * test.
 */
public final class Bounds
  extends Rect
{
  public Bounds()
  {
  }

  public Bounds(int left, int top, int right, int bottom)
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
}
