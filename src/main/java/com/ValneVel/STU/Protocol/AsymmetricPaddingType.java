/*
 * Padding choices None, PKCS1 and OAEP as bytes 0 to 2 for the set encryption type command.
 */
package com.ValneVel.STU.Protocol;

public enum AsymmetricPaddingType
{
	None((byte)0x00),
	PKCS1((byte)0x01),
	OAEP((byte)0x02),
	;

	private final byte value;

	AsymmetricPaddingType(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
