/*
 * Base checked exception of the library, with optional message and cause.
 */
package com.ValneVel.STU;

public class STUException
extends java.lang.Exception
{
	public STUException()
	{
	}

	public STUException(final String message)
	{
		super(message);
	}

	public STUException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
