/*
 * Extends Interface with TLS extras: the peer certificate, an out-of-band get and set path with
 * its own connection check, and send, which returns either a queue picked by
 * InterfaceQueueSelector or the reply bytes.
 */
package com.ValneVel.STU;

import java.security.cert.X509Certificate;

public interface InterfaceTLS
extends Interface
{	
	public enum ConnectOption
	{
		OOB,
		SSL,
	}

	public enum InterfaceQueueSelector
	{
		tag,
	}
	
	public X509Certificate getPeerCertificate();
	
	public boolean isConnectedOOB();
	
	public byte[] getOOB(byte[] data)
	throws STUException;
	
	public void setOOB(byte[] data)
	throws STUException;
	
	public InterfaceQueue send(byte[] data, InterfaceQueueSelector interfaceQueueSelector)
	throws STUException;
	
	public byte[] send(byte[] data)
	throws STUException;
}
