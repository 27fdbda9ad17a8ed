/*
 * Runs a daemon reader thread that blocks on an InterfaceQueue for incoming reports. The thread
 * wraps each report in a Report and posts it with EventQueue.invokeLater, so every registered
 * IInterfaceHandler runs on the AWT event thread. The handler list is synchronized, so listeners
 * can be added or removed from any thread while the reader takes a snapshot for each report. A
 * reader STUException is dispatched the same way, once, and then the thread ends. stop() clears
 * the listeners, sets the queue predicate and wakes the waiters on getReport.
 */
package com.ValneVel.STU;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InterfaceHandler
implements Runnable
{
	private static final class InterfaceDispatch
	implements Runnable
	{
		private final IInterfaceHandler[]	handlers;
		private final Report				report;
		
		InterfaceDispatch(final List<IInterfaceHandler> handlers, final byte[] report)
		{
			// Takes an array snapshot, so later add or remove calls on the live list do not change
			// who gets this report.
			this.handlers = handlers.toArray(new IInterfaceHandler[0]);
			this.report = new Report(report);
		}
		
		InterfaceDispatch(final List<IInterfaceHandler> handlers, final STUException e)
		{
			this.handlers = handlers.toArray(new IInterfaceHandler[0]);
			this.report = new Report(e);
		}
		
		@Override
		public final void run()
		{
			if (this.handlers != null)
			for (final IInterfaceHandler handler: this.handlers)
			{
				// Each handler's Throwable is swallowed, so one failing handler does not stop the
				// rest from getting the report.
				try
				{
					handler.onReport(this.report);
				}
				catch (final java.lang.Throwable e)
				{
				}
			}
		}		
	}
	
	private final List<IInterfaceHandler>	handlers = Collections.synchronizedList(new ArrayList<IInterfaceHandler>());
	private final InterfaceQueue			interfaceQueue;
	private Thread							readerThread;
	
	@Override
	public final void run()
	{
		try
		{
			byte[] report;
			// The loop ends only when the queue returns null; each non-null report is dispatched.
			while ((report = this.interfaceQueue.wait_getReport_predicate()) != null)
			{
				/* process report */
				if (!this.handlers.isEmpty())
				{
					EventQueue.invokeLater(new InterfaceDispatch(this.handlers, report));
				}
			}
		}
		catch (final STUException e)
		{
			/* reader failure */
			if (!this.handlers.isEmpty())
			{
				EventQueue.invokeLater(new InterfaceDispatch(this.handlers, e));
			}
		}
		
		// Cleared on exit, after the last dispatch has been posted.
		this.readerThread = null;
	}
	
	public InterfaceHandler(final InterfaceQueue interfaceQueue)
	{	
		/* create reader thread */
		this.interfaceQueue = interfaceQueue;
		this.readerThread = new java.lang.Thread(this, "InterfaceHandler.readerThread");
		// As a daemon, the reader thread does not keep the JVM alive after the other threads end.
		this.readerThread.setDaemon(true);
		this.readerThread.start();
	}
	
	protected void stop()
	throws java.lang.Throwable
	{
		this.handlers.clear();
		this.interfaceQueue.set_predicate(true);
		this.interfaceQueue.notifyAll_getReport();
	}

	public final void addInterfaceHandler(final IInterfaceHandler handler)
	{
		this.handlers.add(handler);
	}

	public final void removeInterfaceHandler(final IInterfaceHandler handler)
	{
		this.handlers.remove(handler);
	}
}
