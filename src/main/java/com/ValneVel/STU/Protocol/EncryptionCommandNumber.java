/*
 * Command codes 1 to 4 placed in byte 1 of the encryption command report; each Protocol initialize
 * method picks one.
 */
package com.ValneVel.STU.Protocol;

public enum EncryptionCommandNumber
{
	SetEncryptionType((byte)0x01),
	SetParameterBlock((byte)0x02),
	GetParameterBlock((byte)0x03),
	GenerateSymmetricKey((byte)0x04),
	;

	private final byte value;

	EncryptionCommandNumber(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
