/*
 * Unchecked exception carrying only a message; inside this package it hides
 * java.lang.RuntimeException.
 */
package com.ValneVel;

public class RuntimeException
extends java.lang.RuntimeException
{
	public RuntimeException(final String message)
	{
		super(message);
	}
}
