/*
 * One pen sample as Protocol.decodePenData unpacks it from six bytes: the flags and a 12-bit
 * pressure in the first two, then signed x and y. The copy constructor lets the option subtypes
 * wrap a sample that has already been decoded.
 */
package com.ValneVel.STU.Protocol;

/**
 * rdy is 1 while the pen is in proximity, sw is 1 while it touches the screen.
 */
public class PenData
{
	private final byte rdy;
	private final byte sw;
	/**
	 * Always between 0 and 4095 when decoded, because only the low 12 bits are kept.
	 */
	private final short pressure;
	private final short x;
	private final short y;

	public PenData(final byte rdy, final byte sw, final short pressure, final short x, final short y)
	{
		this.rdy = rdy;
		this.sw = sw;
		this.pressure = pressure;
		this.x = x;
		this.y = y;
	}

	public PenData(final PenData penData)
	{
		this.rdy = penData.rdy;
		this.sw = penData.sw;
		this.pressure = penData.pressure;
		this.x = penData.x;
		this.y = penData.y;
	}

	public final byte getRdy() {return this.rdy;}
	public final byte getSw() {return this.sw;}
	public final short getPressure() {return this.pressure;}
	public final short getX() {return this.x;}
	public final short getY() {return this.y;}
}
