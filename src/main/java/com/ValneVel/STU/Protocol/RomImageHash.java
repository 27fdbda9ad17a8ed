/*
 * Holds the fields of a ROM hash reply: operation mode type, image type flag, image number, a
 * result byte and a 16-byte hash. The package-private constructor accepts only a 20-byte raw
 * buffer and copies the hash out of it at hashOffset.
 */
package com.ValneVel.STU.Protocol;

/* Result of the ROM hash command.
*/
public final class RomImageHash {

	// ===========================================================================

	public final byte getOperationModeType() { return this.operationModeType; }
	private byte operationModeType;

	// 1 PinPad, 2 SlideShow, 3 KeyPad, 4 Signature, 5 MessageBox.
	
	// ===========================================================================

	public final boolean getImageType() { return this.imageType; }
	private boolean imageType;

	// ===========================================================================

	public final byte getImageNumber() { return this.imageNumber; }
	private byte imageNumber;

	// ===========================================================================

	public final byte getResult() { return this.result; }
	private byte result;

	// ===========================================================================
	
	// [Array of hashSize bytes] hash value of the ROM image data.

	public final byte[] getHash() { return this.hash; }
	/**
	 * getHash hands out this array itself, not a copy.
	 */
	private byte[] hash;

	// ===========================================================================
	
	static final int length = 20;
	private static final int hashSize = 16;

	// ===========================================================================

	RomImageHash(
		final byte operationModeType,
		final boolean imageType,
		final byte imageNumber,
		final byte result,
		final byte[] raw,
		final int hashOffset
	) {
		if (raw == null || raw.length != length) {
			throw new IllegalArgumentException("invalid RomImageHash");
		}
		// The hash must end inside the buffer: hashOffset + 16 <= 20, so offset 4 copies bytes 4
		// to 19 and offset 5 is rejected.
		if (hashOffset + hashSize > length) {
			throw new IllegalArgumentException("invalid RomImageHash");
		}
		this.hash = new byte[hashSize];
		this.operationModeType = operationModeType;
		this.imageType = imageType;
		this.imageNumber = imageNumber;
		this.result = result;
		System.arraycopy(raw, hashOffset, this.hash, 0, hashSize);
	}

	// ===========================================================================
	// ===========================================================================

}
