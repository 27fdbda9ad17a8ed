/*
 * Byte 0 or 1 that Protocol.setInkingMode sends to turn inking off or on.
 */
package com.ValneVel.STU.Protocol;

public enum InkingMode
{
	Off((byte)0x00),
	On((byte)0x01),
	;

	private final byte value;

	InkingMode(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
