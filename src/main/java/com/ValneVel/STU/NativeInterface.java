/*
 * Binds every Interface method to native code and loads the native library when the class is
 * initialized, before any native method can run. The class is abstract, so concrete subclasses
 * must still provide NativeObject's create and free.
 */
package com.ValneVel.STU;

import com.ValneVel.NativeObject;

public abstract class NativeInterface
extends NativeObject
implements Interface
{
	static 
	{
		System.loadLibrary("wgssSTU");
	}
	
	@Override
	public native void disconnect();
	
	@Override
	public native boolean isConnected();
	
	@Override
	public native byte[] get(byte[] data)
	throws STUException;
	
	@Override
	public native void set(byte[] data)
	throws STUException;
	
	@Override
	public native boolean supportsWrite();

	@Override
	public native void write(byte[] data)
	throws STUException;
	
	@Override
	public native InterfaceQueue interfaceQueue();
	
	@Override
	public native void queueNotifyAll();
	
	@Override
	public native int[] getReportCountLengths();
	
	@Override
	public native short getProductId();
}
