/*
 * Pen colour and thickness; Protocol puts the colour big-endian in bytes 1 and 2 and the thickness
 * in byte 3.
 */
package com.ValneVel.STU.Protocol;

public class HandwritingThicknessColor
{
	private final short penColor;
	private final byte penThickness;

	public HandwritingThicknessColor(final short penColor, final byte penThickness)
	{
		this.penColor = penColor;
		this.penThickness = penThickness;
	}

	public final short getPenColor() {return this.penColor;}
	public final byte getPenThickness() {return this.penThickness;}
}
