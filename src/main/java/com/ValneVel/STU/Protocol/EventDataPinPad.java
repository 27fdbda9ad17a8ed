/*
 * Decodes a PIN pad event. After the mode byte comes keyInput, then the PIN packed as 4-bit codes,
 * which getPIN turns into text.
 */
package com.ValneVel.STU.Protocol;

public class EventDataPinPad
{
	/* member variables */
	private final byte keyInput;
	/**
	 * Holds thirteen codes: six packed bytes give twelve, and the high nibble of a seventh byte
	 * gives one more.
	 */
	private final byte[] pin = new byte[13];

	/* constants */
	public final static short reportId = (short)0xFF99;
	public final static int reportSize = 9; 
	public final static int operationModeType = 1;

	/* constructor */
	public EventDataPinPad(final byte[] report, final int offset)
	{
		if (report[offset] == EventDataPinPad.operationModeType)
		{
			int i = offset + 1;
			this.keyInput = report[i++];
			// Each byte carries two codes, high nibble first, and masking with 0xF undoes sign
			// extension. For example, 0x12 gives 1 then 2, and 0xF3 gives 15 then 3, not a
			// negative value.
			this.pin[0] = (byte)((report[i] >> 4) & 0xF);
			this.pin[1] = (byte)(report[i++] & 0xF);
			this.pin[2] = (byte)((report[i] >> 4) & 0xF);
			this.pin[3] = (byte)(report[i++] & 0xF);
			this.pin[4] = (byte)((report[i] >> 4) & 0xF);
			this.pin[5] = (byte)(report[i++] & 0xF);
			this.pin[6] = (byte)((report[i] >> 4) & 0xF);
			this.pin[7] = (byte)(report[i++] & 0xF);
			this.pin[8] = (byte)((report[i] >> 4) & 0xF);
			this.pin[9] = (byte)(report[i++] & 0xF);
			this.pin[10] = (byte)((report[i] >> 4) & 0xF);
			this.pin[11] = (byte)(report[i++] & 0xF);
			// Only the high nibble of the seventh packed byte is used, so the reads run up to
			// offset+7.
			this.pin[12] = (byte)((report[i] >> 4) & 0xF);
		}
		else
			throw new com.ValneVel.RuntimeException("Attempt to intialize EventDataPinPad with wrong EventData");
	}
	
	public EventDataPinPad(final EventDataPinPad eventData)
	{
		this.keyInput = eventData.keyInput;
		// Copies into this instance's own array, so the two events never share PIN storage.
		System.arraycopy(eventData.pin, 0, this.pin, 0, eventData.pin.length);
	}
	
	/* properties */
	public final byte getKeyInput() {return this.keyInput;}
	
	public final String getPIN()
	{
		final StringBuilder strPIN = new StringBuilder();
		for (int i = 0; i < this.pin.length; ++i)
		{
			// Code 10 becomes '*', 11 becomes '#' and 12 becomes '.', and 0 to 9 become digits.
			// Code 15 ends the PIN by pushing i past the end, and 13 or 14 are skipped. For
			// example, the codes 1, 2, 11, 15, 4 give "12#".
			switch (this.pin[i])
			{
			case 10:
				strPIN.append('*');
				continue;
			case 11:
				strPIN.append('#');
				continue;
			case 12:
				strPIN.append('.');
				continue;
			case 15:
				i = this.pin.length;
				continue;
			default:
				if ((0 <= this.pin[i]) && (this.pin[i] <= 9))
				{
					strPIN.append((char)('0' + this.pin[i]));
					continue;
				}
				continue;
			}
		}
		return strPIN.toString();
	}
}
