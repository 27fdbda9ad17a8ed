/*
 * Encoding bytes 0 to 2; setStartImageDataArea and setRomStartImageData put getValue in byte 1 of
 * their reports.
 */
package com.ValneVel.STU.Protocol;

/**
 * 1 bit: one bit a pixel, rows padded to whole bytes; 16 bit: RGB565; 24 bit: RGB.
 */
public enum EncodingMode
{
	Raw1bit((byte)0x00),
	Raw16bit((byte)0x01),
	Raw24bit((byte)0x02),
	;

	private final byte value;

	EncodingMode(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
