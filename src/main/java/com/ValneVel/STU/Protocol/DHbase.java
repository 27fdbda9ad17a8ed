/*
 * Holds the 16 bytes of the DHbase report; the array is kept by reference, not copied.
 */
package com.ValneVel.STU.Protocol;

public class DHbase
{
	private final byte[] value;

	public DHbase(final byte[] value)
	{
		this.value = value;
	}

	public final byte[] getValue() {return this.value;}
}
