/*
 * Passes either a report or a failure in one value; getReport rethrows the stored exception, so
 * the caller meets the failure where it reads.
 */
package com.ValneVel.STU;

/**
 * A report read from the tablet, or the exception that stopped the reading.
 */
public final class Report
{
	private final byte[]		report;
	private final STUException	exception;

	public Report(final byte[] report)
	{
		this.report = report;
		this.exception = null;
	}

	public Report(final STUException exception)
	{
		this.report = null;
		this.exception = exception;
	}

	public final byte[] getReport()
	throws STUException
	{
		if (this.exception != null)
		{
			throw this.exception;
		}
		return this.report;
	}
}
