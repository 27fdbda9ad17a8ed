/*
 * Immutable snapshot of the encryption status report's seven bytes, which
 * Protocol.decodeEncryptionStatus reads in field order starting at byte 1 of a 17-byte report. The
 * values stay raw signed bytes, so compare them with the enums' getValue rather than with the
 * enums themselves.
 */
package com.ValneVel.STU.Protocol;

/**
 * Status codes of the RSA parameters: 0 ready, 1 calculating, 2 not set.
 */
public class EncryptionStatus
{
	/**
	 * Raw code matching a SymmetricKeyType value; the next two fields match AsymmetricPaddingType
	 * and AsymmetricKeyType the same way.
	 */
	private final byte symmetricKeyType;
	private final byte asymmetricPaddingType;
	private final byte asymmetricKeyType;
	private final byte statusCodeRSAe;
	private final byte statusCodeRSAn;
	private final byte statusCodeRSAc;
	/**
	 * Signed byte, so a code above 127 reads as negative unless masked with 0xFF.
	 */
	private final byte lastResultCode;

	public EncryptionStatus(final byte symmetricKeyType, final byte asymmetricPaddingType, final byte asymmetricKeyType, final byte statusCodeRSAe, final byte statusCodeRSAn, final byte statusCodeRSAc, final byte lastResultCode)
	{
		this.symmetricKeyType = symmetricKeyType;
		this.asymmetricPaddingType = asymmetricPaddingType;
		this.asymmetricKeyType = asymmetricKeyType;
		this.statusCodeRSAe = statusCodeRSAe;
		this.statusCodeRSAn = statusCodeRSAn;
		this.statusCodeRSAc = statusCodeRSAc;
		this.lastResultCode = lastResultCode;
	}

	public final byte getSymmetricKeyType() {return this.symmetricKeyType;}
	public final byte getAsymmetricPaddingType() {return this.asymmetricPaddingType;}
	public final byte getAsymmetricKeyType() {return this.asymmetricKeyType;}
	public final byte getStatusCodeRSAe() {return this.statusCodeRSAe;}
	public final byte getStatusCodeRSAn() {return this.statusCodeRSAn;}
	public final byte getStatusCodeRSAc() {return this.statusCodeRSAc;}
	public final byte getLastResultCode() {return this.lastResultCode;}
}
