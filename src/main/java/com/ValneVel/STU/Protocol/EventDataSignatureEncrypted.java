/*
 * Wraps an already decoded signature event together with a session id. Both constructors reuse the
 * parent's copy constructor, and this class does no parsing of its own.
 */
package com.ValneVel.STU.Protocol;

public class EventDataSignatureEncrypted
extends EventDataSignature
{
	private final int sessionId;

	/* constants */
	public final static short reportId = (short)0xFF9A;
	public final static int reportSize = 16; 
	public final static int encryptedSize = 16; 
	
	/* constructor */
	public EventDataSignatureEncrypted(final EventDataSignature eventData, final int sessionId)
	{
		super(eventData);
		this.sessionId = sessionId;
	}
	
	public EventDataSignatureEncrypted(final EventDataSignatureEncrypted eventData)
	{
		super(eventData);
		this.sessionId = eventData.sessionId;
	}
	
	/* properties */
	public final int getSessionId() {return this.sessionId;}
}
