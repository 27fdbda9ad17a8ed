/*
 * Holds the 16 bytes of the DHprime report; the array is kept by reference, not copied.
 */
package com.ValneVel.STU.Protocol;

public class DHprime
{
	private final byte[] value;

	public DHprime(final byte[] value)
	{
		this.value = value;
	}

	public final byte[] getValue() {return this.value;}
}
