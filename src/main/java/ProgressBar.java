/*
 * Draws a vertical gauge whose fill rises from the bottom in proportion to value over maxValue. It
 * is framed by a border whose top and left edges use a half-intensity colour for a shaded edge.
 * The value starts full at maxValue, and setValue keeps it within 0..maxValue.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	private int x;
	private int y;
	private int width;
	private int height;
	private int maxValue;
	private int value;
	private int borderRed;
	private int borderGreen;
	private int borderBlue;
	private int fillRed;
	private int fillGreen;
	private int fillBlue;
	/**
	 * While false, paint returns before drawing anything.
	 */
	private boolean visible;


	public ProgressBar(int x, int y, int width, int height,
		int borderRed, int borderGreen, int borderBlue,
		int fillRed, int fillGreen, int fillBlue,
		int maxValue)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.maxValue = maxValue;
		this.value = maxValue;
		this.borderRed = borderRed;
		this.borderGreen = borderGreen;
		this.borderBlue = borderBlue;
		this.fillRed = fillRed;
		this.fillGreen = fillGreen;
		this.fillBlue = fillBlue;
		visible = true;
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getValue()
	{
		return value;
	}

	public final int getMaxValue()
	{
		return maxValue;
	}

	/**
	 * Out-of-range input is clamped rather than rejected: with maxValue 10, setValue(-3) stores 0
	 * and setValue(15) stores 10.
	 */
	public final void setValue(int value)
	{
		this.value = value;
		if (this.value < 0)
			this.value = 0;
		if (this.value > maxValue)
			this.value = maxValue;
	}

	public final void paint(Graphics g)
	{
		if (!visible)
			return;

		// the bar fills from the bottom up in proportion to value / maxValue
		g.setColor(fillRed, fillGreen, fillBlue);
		// Integer division rounds the fill down: with value 3, height 20 and maxValue 10, h is 6,
		// so the fill starts 14 pixels below y+1.
		int h = value * height / maxValue;
		g.fillRect(x + 1, y + 1 + (height - h), width, h);

		// Halving each channel darkens the colour, for example 200,160,80 becomes 100,80,40.
		g.setColor(borderRed / 2, borderGreen / 2, borderBlue / 2);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y, x, y + height);

		g.setColor(borderRed, borderGreen, borderBlue);
		g.drawRect(x + 1, y + 1, width, height);
	}
}
