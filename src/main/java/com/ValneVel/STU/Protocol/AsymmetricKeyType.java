/*
 * Maps the three RSA key sizes to bytes 0 to 2, which are sent in the set encryption type command.
 */
package com.ValneVel.STU.Protocol;

public enum AsymmetricKeyType
{
	RSA1024((byte)0x00),
	RSA1536((byte)0x01),
	RSA2048((byte)0x02),
	;

	private final byte value;

	AsymmetricKeyType(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
