/*
 * Adds the session id that comes before the sample in the report: the decoder reads the id at
 * offset 0 and the sample from offset 4.
 */
package com.ValneVel.STU.Protocol;

public class PenDataTimeCountSequenceEncrypted
extends PenDataTimeCountSequence
{
	private final int sessionId;

	public PenDataTimeCountSequenceEncrypted(final PenDataTimeCountSequence penDataTimeCountSequence, final int sessionId)
	{
		super(penDataTimeCountSequence);
		this.sessionId = sessionId;
	}

	public final int getSessionId() {return this.sessionId;}
}
