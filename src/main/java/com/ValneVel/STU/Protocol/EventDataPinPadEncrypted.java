package com.ValneVel.STU.Protocol;

/**
 * Wraps an already decoded PIN pad event together with a session id. Both constructors go through
 * the parent's copy constructor, which copies the PIN codes.
 */
public class EventDataPinPadEncrypted
extends EventDataPinPad
{
	private final int sessionId;

	/* constants */
	public final static short reportId = (short)0xFF9A;
	public final static int reportSize = 16; 
	public final static int encryptedSize = 16;
	
	/* constructor */
	public EventDataPinPadEncrypted(final EventDataPinPad eventData, final int sessionId)
	{
		super(eventData);
		this.sessionId = sessionId;
	}
	
	public EventDataPinPadEncrypted(final EventDataPinPadEncrypted eventData)
	{
		super(eventData);
		this.sessionId = eventData.sessionId;
	}
	
	/* properties */
	public final int getSessionId() {return this.sessionId;}
}
