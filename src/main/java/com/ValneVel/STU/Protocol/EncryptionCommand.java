/*
 * Immutable command or reply of the encryption command report. Protocol.setEncryptionCommand
 * writes the three header bytes and then the data, and getEncryptionCommand rebuilds an instance
 * from the tablet's reply. The data array is kept by reference.
 */
package com.ValneVel.STU.Protocol;

public class EncryptionCommand
{
	private final byte encryptionCommandNumber;
	private final byte parameter;
	/**
	 * Holds the data byte count for set commands and the block number for GetParameterBlock, as
	 * Protocol's initialize methods fill it.
	 */
	private final byte lengthOrIndex;
	private final byte[] data;

	public EncryptionCommand(final byte encryptionCommandNumber, final byte parameter, final byte lengthOrIndex, final byte[] data)
	{
		this.encryptionCommandNumber = encryptionCommandNumber;
		this.parameter = parameter;
		this.lengthOrIndex = lengthOrIndex;
		this.data = data;
	}

	public final byte getEncryptionCommandNumber() {return this.encryptionCommandNumber;}
	public final byte getParameter() {return this.parameter;}
	public final byte getLengthOrIndex() {return this.lengthOrIndex;}
	public final byte[] getData() {return this.data;}
}
