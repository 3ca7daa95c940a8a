import javax.microedition.lcdui.Image;

/**
 * Speeds are in hundredths of a pixel: motion builds up in fractionX and fractionY and moves the
 * ball only per full 100.
 */
public final class Ball
  extends Sprite
{
  public Ball(PoolCanvas canvas, Image[] frames, int frameCount, int type)
  {
    this.canvas = canvas;
    mode = 1;
    setPosition(0, 0);
    setSpeed(0, 0);
    setFrames(frames, frameCount);
    setVisible(true);
    setType(type);
    setCurrentFrame(0);
    setTimer(0);
    setInterval(20);
    mass = 100;
    reset();
  }

  private int mass;

  public final void reset()
  {
    setVisible(true);
    setSpeed(0, 0);
  }

  public final void advance(long elapsedTime)
  {
    if (!visible)
    {
      return;
    }

    // is it time to move?
    timer += elapsedTime;
    // Once more than interval has built up, each speed component moves 1 toward zero; -1, 0 and 1
    // all become 0.
    if (timer > interval)
    {
      timer = 0;

      // decelerate a bit
      dx = (dx > 1) ? (dx - 1) : (dx < -1) ? (dx + 1) : 0;
      dy = (dy > 1) ? (dy - 1) : (dy < -1) ? (dy + 1) : 0;
    }

    // move the ball
    moveStep();
  }

  private int fractionX, fractionY;

  /**
   * Returns 1 when the position changed. dx 250 from fraction 0 moves 2 px and keeps 50; integer
   * division truncates, so -150 moves -1 and keeps -50.
   */
  private int moveStep()
  {
    int newX = x, newY = y, updated = 0;

    // should we set position in X axis or not?
    if (dx != 0)
    {
      // increase fraction part
      fractionX += dx;

      int frac;

      // whole number and fraction
      if ((frac = fractionX / 100) != 0)
      {
        newX = x + frac;

        fractionX %= 100;
        updated = 1;

        // bounce off the right edge
        if (newX >= canvas.tableBounds.right - getWidth())
        {
          dx = -Math.abs(dx);
        }
        // bounce off the left edge
        if (newX <= canvas.tableBounds.left)
        {
          dx = Math.abs(dx);
        }
      }
    }

    // the same for Y position
    if (dy != 0)
    {
      fractionY += dy;

      int frac;

      if ((frac = fractionY / 100) != 0)
      {
        newY = y + frac;

        fractionY %= 100;
        updated = 1;

        // bounce off the bottom edge
        if (newY >= canvas.tableBounds.bottom - getHeight())
        {
          dy = -Math.abs(dy);
        }
        // bounce off the top edge
        if (newY <= canvas.tableBounds.top)
        {
          dy = Math.abs(dy);
        }
      }
    }

    if (updated != 0)
    {
      setPosition(newX, newY);
      return 1;
    }

    return 0;
  }

  public final void collideWith(Ball ball)
  {
    // Only a moving ball resolves the hit; called on a resting one, neither ball changes.
    if (dx == 0 && dy == 0)
    {
      return;
    }

    // play a ball hit sound
    if (ball.getType() == 0 || getType() == 0)
    {
      canvas.playSound(canvas.hitSound);
    }

    Rect rect = new Rect();
    Rect rectOther = new Rect();

    fillBounds(rect);
    ball.fillBounds(rectOther);

    // compute centers of balls
    int centerX1 = rect.left + rect.getWidth() / 2;
    int centerY1 = rect.top + rect.getHeight() / 2;
    int centerX2 = rectOther.left + rectOther.getWidth() / 2;
    int centerY2 = rectOther.top + rectOther.getHeight() / 2;

    // compute the difference angle between these balls' centers
    double angle = PoolCanvas.atan2Approx(centerY2 - centerY1,
      centerX2 - centerX1);
    double cosAngle = Math.cos(angle), sinAngle = Math.sin(angle);

    // rotate speed vectors
    double v1x = dx * cosAngle + dy * sinAngle;
    double v1y = dy * cosAngle - dx * sinAngle;
    double v2x = ball.getDx() * cosAngle + ball.getDy() * sinAngle;
    double v2y = ball.getDy() * cosAngle - ball.getDx() * sinAngle;

    // solve for the new speeds along the collision axis
    double arg = mass * v1x + ball.mass * v2x;
    double discrim = (arg * arg) -
      (((double) mass / ball.mass) + 1) *
      (-2 * (0.5 * mass * v1x * v1x + 0.5 * ball.mass * v2x * v2x) *
       mass + arg * arg);

    // calculate square root
    double base = Math.sqrt(discrim);

    double mtv2x = (arg + base) / (mass + ball.mass);
    // One root is the unchanged incoming speed; if the + root hits it exactly, the other root is
    // taken.
    if (mtv2x == v2x)
    {
      mtv2x = (arg - base) / (mass + ball.mass);
    }
    double mtv1x = (arg - ball.mass * mtv2x) / mass;

    // create new velocity vectors
    v1x = mtv1x;
    v2x = mtv2x;

    // rotate the vectors back
    int dx2 = (int)(v1x * cosAngle - v1y * sinAngle);
    int dy2 = (int)(v1x * sinAngle + v1y * cosAngle);
    int dxOther2 = (int)(v2x * cosAngle - v2y * sinAngle);
    int dyOther2 = (int)(v2x * sinAngle + v2y * cosAngle);

    setSpeed(dx2, dy2);
    ball.setSpeed(dxOther2, dyOther2);

    // Prevent balls sticking to each other
    if ( dx != 0 || dy != 0 || dxOther2 != 0 || dyOther2 != 0)
    {
      // Steps both along their new speeds until apart, stopping early if both have halted.
      while (overlaps(ball))
      {
        moveStep();
        ball.moveStep();

        if (getDx() == 0 &&
            getDy() == 0 &&
            ball.getDx() == 0 &&
            ball.getDy() == 0)
          break;
      }
    }
  }

  /**
   * Boxes first, then a circle test using widths only as diameters.
   */
  public final boolean overlaps(Ball other)
  {
    if (!super.collides(other))
    {
      return false;
    }

    Rect rectThis = new Rect();
    Rect rectOther = new Rect();

    // get object bounds
    fillBounds(rectThis);
    other.fillBounds(rectOther);

    // compute centers of balls
    int centerX1 = rectThis.left + rectThis.getWidth() / 2;
    int centerY1 = rectThis.top + rectThis.getHeight() / 2;
    int centerX2 = rectOther.left + rectOther.getWidth() / 2;
    int centerY2 = rectOther.top + rectOther.getHeight() / 2;

    // distance components between the centers
    int dx = centerX1 - centerX2;
    int dy = centerY1 - centerY2;

    // sqrt of squared Euclidean distance
    if (Math.sqrt(dx * dx + dy * dy) <
          (rectThis.getWidth() / 2 + rectOther.getWidth() / 2))
    {
      return true;
    }

    return false;
  }
}
