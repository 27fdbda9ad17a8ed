/*
 * Names the three AES key sizes with the byte that getValue yields.
 */
package com.ValneVel.STU.Protocol;

public enum SymmetricKeyType
{
	AES128((byte)0x00),
	AES192((byte)0x01),
	AES256((byte)0x02),
	;

	private final byte value;

	SymmetricKeyType(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
