/*
 * Two pressure levels, sent and read as big-endian signed shorts in bytes 1 to 4 of the ink
 * threshold report.
 */
package com.ValneVel.STU.Protocol;

public class InkThreshold
{
	private final short onPressureMark;
	private final short offPressureMark;

	public InkThreshold(final short onPressureMark, final short offPressureMark)
	{
		this.onPressureMark = onPressureMark;
		this.offPressureMark = offPressureMark;
	}

	public final short getOnPressureMark() {return this.onPressureMark;}
	public final short getOffPressureMark() {return this.offPressureMark;}
}
