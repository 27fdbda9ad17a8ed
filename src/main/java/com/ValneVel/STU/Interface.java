/*
 * Declares the device connection contract: get, set and write of reports that may throw
 * STUException, the connection state, access to the queue of incoming reports, and queries for the
 * product id and report sizes.
 */
package com.ValneVel.STU;

public interface Interface
{
	public void disconnect();
	public boolean isConnected();
	public byte[] get(byte[] data)throws STUException;
	public void set(byte[] data)throws STUException;
	public boolean supportsWrite();
	public void write(byte[] data)throws STUException;
	public InterfaceQueue interfaceQueue();
	public void queueNotifyAll();
	public short getProductId()throws STUException;
	public int[] getReportCountLengths()throws STUException;
}
