/*
 * Byte 0 to 3 for Protocol.setPenDataOptionMode; getPenDataOptionMode returns the raw byte, which
 * can be compared with getValue.
 */
package com.ValneVel.STU.Protocol;

/**
 * Selects the pen data report: None sends PenData, TimeCount and SequenceNumber PenDataOption, TimeCountSequence PenDataTimeCountSequence.
 */
public enum PenDataOptionMode
{
	None((byte)0x00),
	TimeCount((byte)0x01),
	SequenceNumber((byte)0x02),
	TimeCountSequence((byte)0x03),
	;

	private final byte value;

	PenDataOptionMode(final byte value)
	{
		this.value = value;
	}

	public final byte getValue() {return this.value;}
}
