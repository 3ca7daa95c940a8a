/*
 * Draws a vertical list of text labels centered in a rectangle. Pending key flags 4 and 5 move a
 * highlight through the list, and flag 6 passes the chosen index to the canvas. When zeroIndexed
 * is false, label 0 is neither drawn nor selectable, and choices run from 1 to count-1. After
 * changing zeroIndexed, call resetSelection so that the selection and the layout match the new
 * mode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{
  private String[] labels;

  private int count;

  public int selected = 0;

  private Rect layout;

  private Font font;

  private int topY;

  public boolean zeroIndexed = false;

  public OptionMenu(String[] labels, int count, Rect layout, Font font)
  {
    this.labels = labels;
    this.count = count;
    this.layout = layout;
    this.font = font;
    zeroIndexed = false;
    computeLayout();
    resetSelection();
  }

  public final void resetSelection()
  {
    selected = zeroIndexed ? 0 : 1;
    computeLayout();
  }

  /**
   * Centers n visible labels with 5-pixel gaps, where n is count or count-1. Example: count 4, not
   * zero-indexed, font height 14 and layout height 100 give 3 labels taking 42+10=52 pixels, so
   * topY is 24 below layout.top.
   */
  private void computeLayout()
  {
    if (zeroIndexed)
    {
      topY = (layout.getHeight() - (font.getHeight() * count + 5 * (count - 1))) / 2;
    }
    else
    {
      topY = (layout.getHeight() - (font.getHeight() * (count - 1) + 5 * (count - 2))) / 2;
    }
    topY += layout.top;
  }

  public final void handleInput(PoolCanvas input)
  {
    if (zeroIndexed)
    {
      if (input.keysPending[4])
      {
        // Each flag is cleared when it is handled, so one key press moves the selection once.
        input.keysPending[4] = false;

        selected--;
        if (selected < 0)
        {
          selected = count - 1;
        }
      }

      if (input.keysPending[5])
      {
        input.keysPending[5] = false;

        selected++;
        if (selected >= count)
        {
          selected = 0;
        }
      }

      // check selection
      if (input.keysPending[6])
      {
        input.keysPending[6] = false;
        input.handleCommand(selected);
      }
    }
    else
    {
      if (input.keysPending[4])
      {
        input.keysPending[4] = false;

        selected--;
        // Wraps below 1 rather than 0 because label 0 is skipped in this mode.
        if (selected < 1)
        {
          selected = count - 1;
        }
      }

      if (input.keysPending[5])
      {
        input.keysPending[5] = false;

        selected++;
        if (selected >= count)
        {
          selected = 1;
        }
      }

      // check selection
      if (input.keysPending[6])
      {
        input.keysPending[6] = false;
        input.handleCommand(selected);
      }
    }
  }

  public final void paint(Graphics g)
  {
    int y = topY;
    int start = zeroIndexed ? 0 : 1;

    // paint labels
    for (int l = start; l < count; l++)
    {
      // compute x position
      int x = layout.left +
        (layout.getWidth() - font.stringWidth(labels[l])) / 2;

      g.setFont(font);

      // shine label if selected and vice versa
      if (l == selected)
      {
        g.setColor(0x40, 0x40, 0x40);
        g.drawString(labels[l], x, y, Graphics.LEFT|Graphics.TOP);
        g.setColor(0xff, 0xff, 0xff);
      }
      else
      {
        g.setColor(0x40, 0x20, 0x00);
        g.drawString(labels[l], x, y, Graphics.LEFT|Graphics.TOP);
        g.setColor(0x80, 0x80, 0x80);
      }
      // This second, lighter pass is drawn one pixel down and to the right; white marks the
      // selected label and gray marks the others.
      g.drawString(labels[l], x + 1, y + 1, Graphics.LEFT|Graphics.TOP);

      // move to next position
      y = y + font.getHeight() + 5;
    }
  }
}
