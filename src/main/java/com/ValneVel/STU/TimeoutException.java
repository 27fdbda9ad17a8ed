/*
 * Thrown by ProtocolHelper when a wait runs out or is interrupted.
 */
package com.ValneVel.STU;

public class TimeoutException
extends STUException
{
	public TimeoutException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
