/*
 * Base for moving, drawable game objects: it holds a position, a speed in dx and dy, visibility,
 * and a current frame. The frame comes either from an array of separate images (mode 1) or from
 * one horizontal sheet of equal-width frames (the default). Width and height follow the current
 * frame, and fillBounds turns them into a Rect. collides and paint both skip invisible sprites.
 * Until frames or sheet are set, width and height are 0 and paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  protected PoolCanvas canvas = null;

  protected int x, y;
  protected int dx, dy = 0;

  // 1 = separate frame images, otherwise a single image sheet
  protected int mode;

  protected boolean visible;

  /**
   * The kind of sprite, kept apart from currentFrame; painting uses only currentFrame.
   */
  protected int type;

  protected Image[] frames;

  protected int currentFrame;

  protected int frameCount;

  /**
   * Stored for subclasses; nothing in this class reads timer or interval.
   */
  protected long timer;

  protected long interval;

  // image sheet
  protected Image sheet;

  public Sprite()
  {
    dx = x = y = 0;
    mode = 0;
    sheet = null;
    frames = null;
    visible = true;
    type = 0;
    currentFrame = 0;
    frameCount = 0;
    timer = 0;
    interval = 15;
  }

  public final void setType(int type)
  {
    this.type = type;
  }

  public final int getType()
  {
    return type;
  }

  public final int getMode()
  {
    return mode;
  }

  public final void setFrames(Image[] frames, int count)
  {
    this.frames = frames;
    this.frameCount = count;
  }

  public final void setCurrentFrame(int frame)
  {
    this.currentFrame = frame;
  }

  public final void setTimer(long timer)
  {
    this.timer = timer;
  }

  public final void setInterval(long interval)
  {
    this.interval = interval;
  }

  public final void setVisible(boolean tf)
  {
    visible = tf;
  }

  public final boolean isVisible()
  {
    return visible;
  }

  public final void setX(int x)
  {
    this.x = x;
  }

  public final int getX()
  {
    return x;
  }

  public final void setY(int y)
  {
    this.y = y;
  }

  public final int getY()
  {
    return y;
  }

  public final void setPosition(int x, int y)
  {
    setX(x);
    setY(y);
  }

  /**
   * In mode 1 the width is that of the current frame image, or 0 when there are no frames or
   * currentFrame is out of range. Otherwise each frame is the sheet's width divided by frameCount,
   * and its height is the sheet's full height.
   */
  public final int getWidth()
  {
    if (getMode() == 1)
    {
      if (frames == null || currentFrame >= frameCount)
      {
        return 0;
      }

      return frames[currentFrame].getWidth();
    }
    else
    {
      return (sheet != null)?(sheet.getWidth() / frameCount):0;
    }
  }

  public final int getHeight()
  {
    if (getMode() == 1)
    {
      if (frames == null || currentFrame >= frameCount)
      {
        return 0;
      }

      return frames[currentFrame].getHeight();
    }
    else
    {
      return (sheet != null)?(sheet.getHeight()):0;
    }
  }

  public final void setDx(int dx)
  {
    this.dx = dx;
  }

  public final int getDx()
  {
    return dx;
  }

  public final void setDy(int dy)
  {
    this.dy = dy;
  }

  public final int getDy()
  {
    return dy;
  }

  public final void setSpeed(int dx, int dy)
  {
    setDx(dx);
    setDy(dy);
  }

  /**
   * Right and bottom are left plus width and top plus height, so a sprite without a frame gives a
   * zero-size Rect.
   */
  final void fillBounds(Rect r)
  {
    r.left = x;
    r.top = y;
    r.right = x + getWidth();
    r.bottom = y + getHeight();
  }

  /**
   * Compares only the bounding rectangles, after checking that both sprites are visible.
   */
  public final boolean collides(Sprite other)
  {
    if (!isVisible() || !other.isVisible())
    {
      return false;
    }

    Rect r1 = new Rect(), r2 = new Rect();

    // get bounds of both sprites
    fillBounds(r1);
    other.fillBounds(r2);

    return r1.intersects(r2);
  }

  public final void paint(Graphics g)
  {
    if (!isVisible())
    {
      return;
    }

    if (getMode() == 1)
    {
      if (frames == null || currentFrame >= frameCount)
      {
        return;
      }

      // draw the current frame
      g.drawImage(frames[currentFrame], x, y, Graphics.TOP|Graphics.LEFT);
    }
    else
    {
      // Sheet mode clips to the sprite's rectangle and draws the whole sheet shifted left by
      // currentFrame frame widths, so only that frame shows. Example: a sheet 64 pixels wide with
      // 4 frames has 16-pixel frames, so frame 2 is drawn at x-32. The clip is then reset to the
      // whole canvas, so canvas must be set.
      if (sheet == null || currentFrame >= frameCount)
      {
        return;
      }

      // select the proper frame
      g.setClip(x, y, getWidth(), getHeight());

      // compute x offset and draw the sheet
      g.drawImage(sheet, x - currentFrame * getWidth(), y,
        Graphics.TOP|Graphics.LEFT);

      // restore the clip
      g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }
  }
}
