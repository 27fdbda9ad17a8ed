/*
 * Byte for Protocol.setEndImageData: 0 commits the image sent in blocks and 1 abandons it.
 */
package com.ValneVel.STU.Protocol;

public enum EndImageDataFlag
{
	Commit((byte)0x00),
	Abandon((byte)0x01),
	;

	private final byte value;

	EndImageDataFlag(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
