/*
 * Byte sent by Protocol.setBootScreen: 0 selects the standard screen and 1 the user's.
 */
package com.ValneVel.STU.Protocol;

public enum BootScreenFlag
{
	Standard((byte)0x00),
	User((byte)0x01),
	;

	private final byte value;

	BootScreenFlag(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
