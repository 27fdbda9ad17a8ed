/*
 * Holds the status code and last result code read from the tablet; waitForStatus and
 * waitForStatusToSend compare its status code.
 */
package com.ValneVel.STU.Protocol;

/**
 * Status codes: 0 ready, 1 receiving image data, 2 capturing, 4 busy.
 */
public class Status
{
	private final byte statusCode;
	private final byte lastResultCode;

	public Status(final byte statusCode, final byte lastResultCode)
	{
		this.statusCode = statusCode;
		this.lastResultCode = lastResultCode;
	}

	public final byte getStatusCode() {return this.statusCode;}
	public final byte getLastResultCode() {return this.lastResultCode;}
}
