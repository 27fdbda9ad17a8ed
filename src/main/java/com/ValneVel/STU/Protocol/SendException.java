/*
 * Exception for a failed send, carrying a status short and a SendHint that is cloned both when
 * stored and on each getSendHint call.
 */
package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.STUException;

public class SendException extends STUException
{
	public short getReturnValueStatus() { return this.returnValueStatus; }
	private final short returnValueStatus;

	// --------------------------------------------------------------------------

	public SendHint getSendHint() { return this.sendHint.clone(); }
	private final SendHint sendHint;

	// --------------------------------------------------------------------------

	public SendException(short returnValueStatus, SendHint sendHint)
	{
		this.returnValueStatus = returnValueStatus;
		// A null sendHint fails here with NullPointerException.
		this.sendHint = sendHint.clone();
	}
}
