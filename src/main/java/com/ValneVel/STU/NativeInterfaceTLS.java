/*
 * Binds the connection, queue and TLS-specific methods to native code and loads the native library
 * when the class is initialized. get, set, write, supportsWrite, getProductId,
 * getReportCountLengths and the one-argument send are not declared here, so a concrete subclass
 * must provide them.
 */
package com.ValneVel.STU;

import com.ValneVel.NativeObject;

import java.security.cert.X509Certificate;

public abstract class NativeInterfaceTLS
extends NativeObject
implements InterfaceTLS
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
	public native InterfaceQueue interfaceQueue();
	
	@Override
	public native void queueNotifyAll();

	@Override	
	public native X509Certificate getPeerCertificate();

	@Override	
	public native boolean isConnectedOOB();
	
	@Override
	public native byte[] getOOB(byte[] buffer)
	throws STUException;
	
	@Override
	public native void setOOB(byte[] buffer)
	throws STUException;	

	@Override
	public native InterfaceQueue send(byte[] buffer, InterfaceTLS.InterfaceQueueSelector interfaceQueueSelector)
	throws STUException;
}
