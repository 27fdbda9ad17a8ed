/*
 * Serial connection whose creation, release and connect run in native code.
 */
package com.ValneVel.STU;

public final class SerialInterface
extends NativeInterface
{
	@Override
	protected native void create();

	@Override
	protected native void free();

	public native int connect(String fileName, int baudRate, boolean useCrc);
}
