/*
 * Holds the corners of a screen area in pixels, which writeImageArea passes to
 * setStartImageDataArea. The values are stored as given, with no check that the upper left corner
 * lies above and to the left of the lower right.
 */
package com.ValneVel.STU.Protocol;

public class Rectangle
{
	private final short upperLeftXpixel;
	private final short upperLeftYpixel;
	private final short lowerRightXpixel;
	private final short lowerRightYpixel;

	public Rectangle(final short upperLeftXpixel, final short upperLeftYpixel, final short lowerRightXpixel, final short lowerRightYpixel)
	{
		this.upperLeftXpixel = upperLeftXpixel;
		this.upperLeftYpixel = upperLeftYpixel;
		this.lowerRightXpixel = lowerRightXpixel;
		this.lowerRightYpixel = lowerRightYpixel;
	}

	public final short getUpperLeftXpixel() {return this.upperLeftXpixel;}
	public final short getUpperLeftYpixel() {return this.upperLeftYpixel;}
	public final short getLowerRightXpixel() {return this.lowerRightXpixel;}
	public final short getLowerRightYpixel() {return this.lowerRightYpixel;}
}
