/*
 * Java handle to a report queue whose operations all run in native code. create and free override
 * the NativeObject hooks, and the reader wait ends on a report, on null, or when the predicate is
 * set.
 */
package com.ValneVel.STU;

import com.ValneVel.NativeObject;

import java.util.Date;

public final class InterfaceQueue
extends NativeObject
{
	/**
	 * Private, so Java callers cannot build a queue; callers get one from methods such as
	 * interfaceQueue() or send.
	 */
	private InterfaceQueue()
	{
	}

	@Override
	protected native void create();
	
	@Override
	protected native void free();
	
	public native void clear();
	public native boolean isEmpty();
	public native void notify_getReport();
	public native void notifyAll_getReport();
	public native byte[] try_getReport()
	throws STUException;
	public native byte[] wait_until_getReport(final Date date)
	throws STUException;
	public native boolean get_predicate();
	public native void set_predicate(final boolean value);
	public native byte[] wait_getReport_predicate()
	throws STUException;
}
