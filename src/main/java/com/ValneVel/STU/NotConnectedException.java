/*
 * STUException with the fixed message "not connected" and no other state.
 */
package com.ValneVel.STU;

public class NotConnectedException
extends STUException
{
	public NotConnectedException()
	{
		super("not connected");
	}
}
