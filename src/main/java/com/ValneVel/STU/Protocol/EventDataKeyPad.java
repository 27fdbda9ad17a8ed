/*
 * Decodes key pad event data from a report buffer. The byte at offset must equal
 * operationModeType, and the next two bytes become screenSelected and keyNumber. The copy
 * constructor lets the encrypted subclass reuse fields that were already decoded.
 */
package com.ValneVel.STU.Protocol;

public class EventDataKeyPad
{
	private final byte screenSelected;
	private final byte keyNumber;

	/* constants */
	public final static short reportId = (short)0xFF99;
	public final static int reportSize = 9; 
	public final static int operationModeType = 3;

	/* constructor */
	public EventDataKeyPad(final byte[] report, final int offset)
	{
		// Any other mode byte throws, so pin pad or signature data cannot be read as a key pad
		// event; report must reach offset+2.
		if (report[offset] == EventDataKeyPad.operationModeType)
		{
			int i = offset + 1;
			this.screenSelected = report[i++];
			this.keyNumber = report[i++];
		}
		else
			throw new com.ValneVel.RuntimeException("Attempt to intialize EventDataKeyPad with wrong EventData");
	}
	
	public EventDataKeyPad(final EventDataKeyPad eventData)
	{
		this.screenSelected = eventData.screenSelected;
		this.keyNumber = eventData.keyNumber;
	}
	
	/* properties */
	public final byte getScreenSelected() {return this.screenSelected;}
	public final byte getKeyNumber() {return this.keyNumber;}
}
