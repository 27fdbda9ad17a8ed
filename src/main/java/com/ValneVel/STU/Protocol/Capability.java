/*
 * Immutable holder of the five limits that Protocol.getCapability reads. Each is decoded as an
 * unsigned big-endian 16-bit field, so every value is between 0 and 65535 and never negative.
 */
package com.ValneVel.STU.Protocol;

/**
 * The pen's coordinate and pressure ranges and the screen's size in pixels.
 */
public class Capability
{
	/**
	 * Pen limits are in tablet units, which are separate from the screen's pixel size below.
	 */
	private final int tabletMaxX;
	private final int tabletMaxY;
	private final int tabletMaxPressure;
	/**
	 * Pixel dimensions of the display.
	 */
	private final int screenWidth;
	private final int screenHeight;

	public Capability(final int tabletMaxX, final int tabletMaxY, final int tabletMaxPressure, final int screenWidth, final int screenHeight)
	{
		this.tabletMaxX = tabletMaxX;
		this.tabletMaxY = tabletMaxY;
		this.tabletMaxPressure = tabletMaxPressure;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public final int getTabletMaxX() {return this.tabletMaxX;}
	public final int getTabletMaxY() {return this.tabletMaxY;}
	public final int getTabletMaxPressure() {return this.tabletMaxPressure;}
	public final int getScreenWidth() {return this.screenWidth;}
	public final int getScreenHeight() {return this.screenHeight;}
}
