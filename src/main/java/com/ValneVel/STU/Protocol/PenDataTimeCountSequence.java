/*
 * A pen sample followed by time count and sequence shorts at offsets 6 and 8, ten bytes in all.
 * Both are signed, so past 32767 they read as negative; mask with 0xFFFF to keep counting upward.
 */
package com.ValneVel.STU.Protocol;

public class PenDataTimeCountSequence
extends PenData
{
	private final short timeCount;
	private final short sequence;

	public PenDataTimeCountSequence(final PenData penData, final short timeCount, final short sequence)
	{
		super(penData);
		this.timeCount = timeCount;
		this.sequence = sequence;
	}

	/**
	 * Lets the encrypted subtype wrap an already decoded sample.
	 */
	public PenDataTimeCountSequence(final PenDataTimeCountSequence penDataTimeCountSequence)
	{
		super(penDataTimeCountSequence);
		this.timeCount = penDataTimeCountSequence.timeCount;
		this.sequence = penDataTimeCountSequence.sequence;
	}

	public final short getTimeCount() {return this.timeCount;}
	public final short getSequence() {return this.sequence;}
}
