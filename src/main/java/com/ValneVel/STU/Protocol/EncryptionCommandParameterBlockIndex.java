package com.ValneVel.STU.Protocol;

/**
 * Selects which RSA parameter block a set or get parameter block command addresses; it is sent as
 * the parameter byte.
 */
public enum EncryptionCommandParameterBlockIndex
{
	RSAe((byte)0x00),
	RSAn((byte)0x01),
	RSAc((byte)0x02),
	;

	private final byte value;

	EncryptionCommandParameterBlockIndex(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
