/*
 * Names the two rendering modes with the byte that getValue yields.
 */
package com.ValneVel.STU.Protocol;

public enum RenderingMode
{
	Normal((byte)0x00),
	Smooth((byte)0x01),
	;

	private final byte value;

	RenderingMode(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
