/*
 * A session id followed by two samples, decoded from 16 bytes: four for the id, then six for each
 * sample. The copy constructor shares the two PenData references, and all of PenData's fields are
 * final.
 */
package com.ValneVel.STU.Protocol;

/**
 * Two pen data samples under the session id that start capture gave.
 */
public class PenDataEncrypted
{
	private final int sessionId;
	private final PenData penData1;
	private final PenData penData2;

	public PenDataEncrypted(final int sessionId, final PenData penData1, final PenData penData2)
	{
		this.sessionId = sessionId;
		this.penData1 = penData1;
		this.penData2 = penData2;
	}

	public PenDataEncrypted(final PenDataEncrypted penDataEncrypted)
	{
		this.sessionId = penDataEncrypted.sessionId;
		this.penData1 = penDataEncrypted.penData1;
		this.penData2 = penDataEncrypted.penData2;
	}

	public final int getSessionId() {return this.sessionId;}
	public final PenData getPenData1() {return this.penData1;}
	public final PenData getPenData2() {return this.penData2;}
}
