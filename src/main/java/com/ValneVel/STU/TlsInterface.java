/*
 * Concrete TLS connection. Native code handles create, free and one connect overload per platform
 * device class. get, set and write run in Java: each wraps the legacy report in a protocol
 * command, sends it and checks the status of the reply. send(byte[]) pairs the native tagged send
 * with ProtocolHelper.waitForReturn, using a send hint and a timeout value of 2000. The product id
 * comes from the out-of-band descriptor, and the report sizes come from a Protocol built on this
 * interface.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.Protocol;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.SendHint;
import com.ValneVel.STU.Protocol.TlsProtocol;
import com.ValneVel.STU.Protocol.TlsProtocolOOB;

public final class TlsInterface
extends NativeInterfaceTLS
{
	@Override
	protected native void create();
	
	@Override
	protected native void free();
		
	public native int connect(TlsDevice_Win32 tlsDevice, InterfaceTLS.ConnectOption connectOption);
	public native int connect(TlsDevice_libusb tlsDevice, InterfaceTLS.ConnectOption connectOption);
	public native int connect(TlsDevice_OSX tlsDevice, InterfaceTLS.ConnectOption connectOption);		
		
    /**
     * Picks the native overload from the device's runtime type. A null or unrecognized device
     * returns -1 without trying to connect.
     */
    public int connect(TlsDevice tlsDevice, InterfaceTLS.ConnectOption connectOption)
    {
    	if (tlsDevice instanceof TlsDevice_Win32)
    	{
    		return this.connect((TlsDevice_Win32)tlsDevice, connectOption);
    	}
    	else if (tlsDevice instanceof TlsDevice_libusb)
    	{
    		return this.connect((TlsDevice_libusb)tlsDevice, connectOption);
    	}
    	else if (tlsDevice instanceof TlsDevice_OSX)
    	{
    		return this.connect((TlsDevice_OSX)tlsDevice, connectOption);
    	}
    	else
    	{
    		return -1;
    	}
    }
	
	@Override
	public byte[] get(byte[] data)
	throws STUException
	{
		if (this.isConnected())
		{
			// Null or empty data is returned as it came, with no device traffic; a not-connected
			// interface still throws first.
			if ((data == null) || (data.length == 0))
			{
			}
			else
			{
				/* get_report the next report */
				final byte[] cmd = ProtocolHelper.makeLegacyGetReport(data[0]);
				final byte[] report = this.send(cmd);				
				ProtocolHelper.checkReturnValueStatus(report);
				// The reply must be 8 leading bytes plus data.length; for example, a 5-byte buffer
				// needs a 13-byte reply. Reply bytes 8 to 12 then overwrite data in place, data[0]
				// included.
				if (report.length != data.length + 8)
				{
					throw new STUException("report size doesn't match expected get size");
				}
				System.arraycopy(report, 8, data, 0, data.length);
			}
			return data;
		}
		else
		{
			throw new NotConnectedException();
		}
	}
	
	@Override
	public void set(byte[] data)
	throws STUException
	{
		if (this.isConnected())
		{
			// Null or empty data is a no-op, but the connection check still applies.
			if ((data == null) || (data.length == 0))
			{
			}
			else
			{
				/* set_report the next report */
				final byte[] cmd = ProtocolHelper.makeLegacySetReport(data);
				final byte[] report = this.send(cmd);
				ProtocolHelper.checkReturnValueStatus(report);
			}
		}
		else
		{
			throw new NotConnectedException();
		}
	}

	@Override
	public boolean supportsWrite()
	{
		// Always true, because write goes through the same command-and-reply path as set.
		return true;
	}
	
	@Override
	public void write(byte[] data)
	throws STUException
	{
		if (this.isConnected())
		{
			// Null or empty data sends nothing.
			if ((data == null) || (data.length == 0))
			{
			}
			else
			{
				/* write a report */
				final byte[] cmd = ProtocolHelper.makeLegacyWrite(data);
				final byte[] report = this.send(cmd);
				ProtocolHelper.checkReturnValueStatus(report);
			}
		}
		else
		{
			throw new NotConnectedException();
		}
	}	
		
	@Override
	public byte[] send(byte[] data)
	throws STUException
	{
		// The hint is built from the outgoing command before it is sent and is then passed to the
		// wait for the reply.
		final SendHint sendHint = TlsProtocol.makeSendHint(data);
		final InterfaceQueue interfaceQueue = this.send(data, InterfaceTLS.InterfaceQueueSelector.tag);
		return ProtocolHelper.waitForReturn(interfaceQueue, 2000, sendHint);
	}
	
	@Override
	public short getProductId()
	throws STUException
	{
		// Each call builds a new TlsProtocolOOB and fetches the descriptor again; nothing is
		// cached.
		final TlsProtocolOOB protocol = new TlsProtocolOOB(this);
		final TlsProtocolOOB.Descriptor descriptor = protocol.getDescriptor();
		return descriptor.getIdProduct();
	}
	
	@Override
	public int[] getReportCountLengths()
	throws STUException
	{
		// A new Protocol is built on this interface for each call, so the report sizes are fetched
		// afresh every time.
		final Protocol protocol = new Protocol(this);
		return protocol.getReportSizeCollection();
	}
}
