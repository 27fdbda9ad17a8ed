/*
 * Mode bytes 0 to 4 sent by Protocol.setDefaultMode; getDefaultMode returns the raw byte, which
 * can be compared with getValue.
 */
package com.ValneVel.STU.Protocol;

/**
 * The operation mode the tablet starts in.
 */
public enum DefaultMode
{
	Normal((byte)0x00),
	PinPad((byte)0x01),
	SlideShow((byte)0x02),
	KeyPad((byte)0x03),
	Signature((byte)0x04),
	;

	private final byte value;

	DefaultMode(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
