/*
 * Builds or parses an operation mode setting: a mode type byte plus a data block of dataBytes (11)
 * bytes. Each static initialize factory calls a private constructor for its mode: 0 normal, 1 pin
 * pad, 2 slide show, 3 key pad, 4 signature. That constructor allocates a zeroed block and fills
 * its leading bytes from the matching parameter object, and the unused trailing bytes stay zero.
 * The raw constructor instead parses a 13-byte report.
 */
package com.ValneVel.STU.Protocol;

public final class OperationMode
{
	public final static int dataBytes = 11;
	
	/* member variables */
	public final byte operationModeType;
	/**
	 * The field is public, and getData returns this same array rather than a copy.
	 */
	public final byte[] data;
	
	/* constructor with raw data input */
	public OperationMode(final byte[] raw)
	{
		// The length 13 is one report id byte, one type byte and 11 data bytes. A null array, any
		// other length or a different first byte throws IllegalArgumentException.
		if ((raw != null) && (raw.length == 13) && (raw[0] == Protocol.ReportId.OperationMode))
		{
			this.operationModeType = raw[1];
			this.data = new byte[OperationMode.dataBytes];
			System.arraycopy(raw, 2, this.data, 0, OperationMode.dataBytes);
		}
		else
		{
			throw new java.lang.IllegalArgumentException("invalid raw");
		}
	}
	
	/* constructor by copying */
	public OperationMode(final OperationMode operationMode)
	{
		// Takes a fresh zeroed array from the type constructor, then copies the source block into
		// it, so the two instances do not share data.
		this(operationMode.operationModeType);
		System.arraycopy(operationMode.data, 0, this.data, 0, operationMode.data.length);
	}
	
	/* properties */
	public final byte getOperationModeType() {return this.operationModeType;}
	public final byte[] getData() {return this.data;}
	
	/* static constructors */
	public final static OperationMode initializeNormal()
	{
		// Normal mode sends type 0 with all 11 data bytes left at zero.
		return new OperationMode((byte)0);
	}
	
	public final static OperationMode initializePinPad(final OperationMode_PinPad pinPad)
	{
		return new OperationMode(pinPad);
	}
	
	public final static OperationMode initializeKeyPad(final OperationMode_KeyPad keyPad)
	{
		return new OperationMode(keyPad);
	}
	
	public final static OperationMode initializeSignature(final OperationMode_Signature signature)
	{
		return new OperationMode(signature);
	}
	
	public final static OperationMode initializeSlideShow(final OperationMode_SlideShow slideShow)
	{
		return new OperationMode(slideShow);
	}
	
	/* private constructors */
	private OperationMode(final byte operationModeType)
	{
		this.operationModeType = operationModeType;
		// The block is always dataBytes long, so each mode constructor can write to fixed indexes.
		this.data = new byte[OperationMode.dataBytes];
	}
		
	private OperationMode(final OperationMode_PinPad pinPad)
	{
		this((byte)1);
		// Pin pad settings fill data[0..6]; data[7..10] stay zero.
		this.data[0] = pinPad.getScreenSelect();
		this.data[1] = pinPad.getPinBypass();
		this.data[2] = pinPad.getMinDigit();
		this.data[3] = pinPad.getMaxDigit();
		this.data[4] = pinPad.getNumberHiddenMode();
		this.data[5] = pinPad.getIdAfterEnter();
		this.data[6] = pinPad.getIdAfterCancel();
	}
	
	private OperationMode(final OperationMode_KeyPad keyPad)
	{
		this((byte)3);
		this.data[0] = keyPad.getScreenSelect();
		this.data[1] = keyPad.getIdAfterSelect();
	}
	
	private OperationMode(final OperationMode_Signature signature)
	{
		this((byte)4);
		this.data[0] = signature.getSignatureScreen();
		// OperationMode_Signature guarantees exactly three key definition bytes, so indexes 0 to 2
		// are always present.
		this.data[1] = signature.getKeyDefinition()[0];
		this.data[2] = signature.getKeyDefinition()[1];
		this.data[3] = signature.getKeyDefinition()[2];
		this.data[4] = signature.getIdAfterEnter();
		this.data[5] = signature.getIdAfterCancel();
	}
	
	private OperationMode(final OperationMode_SlideShow slideShow)
	{
		this((byte)2);
		final byte[] slideNumber = slideShow.getSlideNumber();
		this.data[0] = slideShow.getWorkingMode();
		this.data[1] = slideShow.getNumberOfSlides();
		// Packs ten slide numbers two to a byte, the first in the high nibble, into data[2..6].
		// For example, slides 3 and 5 give 0x35; only the low 4 bits of each number are kept.
		this.data[2] = (byte)(((slideNumber[0] & 0xF) << 4) | (slideNumber[1] & 0xF));
		this.data[3] = (byte)(((slideNumber[2] & 0xF) << 4) | (slideNumber[3] & 0xF));
		this.data[4] = (byte)(((slideNumber[4] & 0xF) << 4) | (slideNumber[5] & 0xF));
		this.data[5] = (byte)(((slideNumber[6] & 0xF) << 4) | (slideNumber[7] & 0xF));
		this.data[6] = (byte)(((slideNumber[8] & 0xF) << 4) | (slideNumber[9] & 0xF));
		// Stores interval big-endian in data[7..10]. For example, 5000 (0x00001388) gives 00 00 13
		// 88.
		this.data[7] = (byte)((slideShow.getInterval() >> 24) & 0xFF);
		this.data[8] = (byte)((slideShow.getInterval() >> 16) & 0xFF);
		this.data[9] = (byte)((slideShow.getInterval() >> 8) & 0xFF);
		this.data[10] = (byte)(slideShow.getInterval() & 0xFF);
	}
}
