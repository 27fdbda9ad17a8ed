/*
 * Decodes signature event data. The constructor checks the mode byte at offset and keeps the byte
 * after it as keyValue; the copy constructor serves the encrypted subclass.
 */
package com.ValneVel.STU.Protocol;

public class EventDataSignature
{
	private final byte keyValue;

	/* constants */
	public final static short reportId = (short)0xFF99;
	public final static int reportSize = 9; 
	public final static int operationModeType = 4;

	/* constructor */
	public EventDataSignature(final byte[] report, final int offset)
	{
		// A different mode byte throws, so key pad or pin pad events are never read as signature
		// data.
		if (report[offset] == EventDataSignature.operationModeType)
		{
			int i = offset + 1;
			this.keyValue = report[i++];
		}
		else
			throw new com.ValneVel.RuntimeException("Attempt to intialize EventDataSignature with wrong EventData");
	}
	
	public EventDataSignature(final EventDataSignature eventData)
	{
		this.keyValue = eventData.keyValue;
	}
	
	/* properties */
	public final byte getKeyValue() {return this.keyValue;}
}
