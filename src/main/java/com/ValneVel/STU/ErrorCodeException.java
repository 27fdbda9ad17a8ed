/*
 * STUException with a fixed message; it holds no code value and no cause.
 */
package com.ValneVel.STU;

/**
 * The tablet's status report carries a non-zero last result code.
 */
public class ErrorCodeException
extends STUException
{
	public ErrorCodeException()
	{
		super("tablet returned an error code");
	}
}
