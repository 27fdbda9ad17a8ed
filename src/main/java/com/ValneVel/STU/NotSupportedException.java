/*
 * STUException whose message the caller supplies; it adds no fields.
 */
package com.ValneVel.STU;

public class NotSupportedException
extends STUException
{
	public NotSupportedException(final String message)
	{
		super(message);
	}
}
