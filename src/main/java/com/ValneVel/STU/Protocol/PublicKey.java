/*
 * Holds a key's bytes; both constructors keep the given array itself, not a copy.
 */
package com.ValneVel.STU.Protocol;

/**
 * A 16-byte key of the Diffie-Hellman key agreement.
 */
public class PublicKey
{
	private final byte[] value;

	public PublicKey(final byte[] value)
	{
		this.value = value;
	}

	public PublicKey(final PublicKey publicKey)
	{
		this.value = publicKey.value;
	}

	public final byte[] getValue() {return this.value;}
}
