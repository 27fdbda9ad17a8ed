/*
 * Holds the signature mode settings that OperationMode packs into its data block. The constructor
 * demands exactly three key definition bytes and copies them, so later changes to the caller's
 * array do not reach this object.
 */
package com.ValneVel.STU.Protocol;

public class OperationMode_Signature
{
	private final int numberOfKeys = 3;
	private final byte signatureScreen;
	private final byte[] keyDefinition;
	private final byte idAfterEnter;
	private final byte idAfterCancel;
	
	public OperationMode_Signature(final byte signatureScreen, final byte[] keyDefinition, final byte idAfterEnter, final byte idAfterCancel)
	{
		// A null array or any length other than three throws IllegalArgumentException before any
		// field is set.
		if ((keyDefinition != null) && (keyDefinition.length == this.numberOfKeys))
		{
			this.signatureScreen = signatureScreen;
			this.keyDefinition = new byte[this.numberOfKeys];
			this.idAfterEnter = idAfterEnter;
			this.idAfterCancel = idAfterCancel;			
			System.arraycopy(keyDefinition, 0, this.keyDefinition, 0, this.numberOfKeys);
		}
		else
		{
			throw new java.lang.IllegalArgumentException("invalid keyDefinition");
		}
	}
	
	public final byte getSignatureScreen() {return this.signatureScreen;}
	/**
	 * Returns the internal copy itself, so OperationMode reads the bytes that were validated here.
	 */
	public final byte[] getKeyDefinition() {return this.keyDefinition;}
	public final byte getIdAfterEnter() {return this.idAfterEnter;}
	public final byte getIdAfterCancel() {return this.idAfterCancel;}
}
