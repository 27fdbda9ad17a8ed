/*
 * Carries the settings for starting a ROM image: encoding mode, operation mode type, image type
 * flag, image number and three mode-specific data bytes. The constructor is private, so the five
 * static factories are the only way to build one; each fixes the mode type from 1 to 5 and packs
 * its own options into the data bytes, with the key helpers turning boolean arrays into bit
 * fields. SlideShow and MessageBox use image type false and all-zero data.
 */
package com.ValneVel.STU.Protocol;

public final class RomStartImageData {

	// ===========================================================================

	public final EncodingMode getEncodingMode() { return this.encodingMode; }
	private EncodingMode encodingMode;

	// ===========================================================================

	// 1 PinPad, 2 SlideShow, 3 KeyPad, 4 Signature, 5 MessageBox.
	public final byte getOperationModeType() { return this.operationModeType; }
	private byte operationModeType;

	// ===========================================================================

	public final boolean getImageType() { return this.imageType; }
	private boolean imageType;

	// ===========================================================================

	public final int getImageNumber() { return this.imageNumber; }
	/**
	 * Stored as a byte but returned as int, widened with its sign, so a stored 0xFF reads back as
	 * -1.
	 */
	private byte imageNumber;

	// ===========================================================================

	// For initializeKeyPad

		public static final int keyPadKeyEnabledLength = 9;

		// 9 elements for keys 0-8; key 8 goes into data byte 1.
		private static final byte keyPadData1(final boolean[] keyEnabled) {
			// Both key-pad helpers repeat this check, so a null or wrong-length array throws
			// before any object is built.
			if (keyEnabled == null || keyEnabled.length != keyPadKeyEnabledLength) {
				throw new IllegalArgumentException("invalid keyEnabled");
			}
			// Bit 0 holds key 8; the other bits stay 0.
			return (byte)(keyEnabled[8] ? 1 : 0);
		}

		// Keys 0-7 go into data byte 2, one bit each.
		private static final byte keyPadData2(final boolean[] keyEnabled) {
			if (keyEnabled == null || keyEnabled.length != keyPadKeyEnabledLength) {
				throw new IllegalArgumentException("invalid keyEnabled");
			}
			byte data2 = 0x00;
			// Each shift is done in int and |= narrows back to byte; e.g. keys 0 and 2 give
			// 0b00000101 = 5, and key 7 alone sets bit 7, which reads as -128.
			data2 |= (byte)(keyEnabled[0] ? 1 : 0) << 0;
			data2 |= (byte)(keyEnabled[1] ? 1 : 0) << 1;
			data2 |= (byte)(keyEnabled[2] ? 1 : 0) << 2;
			data2 |= (byte)(keyEnabled[3] ? 1 : 0) << 3;
			data2 |= (byte)(keyEnabled[4] ? 1 : 0) << 4;
			data2 |= (byte)(keyEnabled[5] ? 1 : 0) << 5;
			data2 |= (byte)(keyEnabled[6] ? 1 : 0) << 6;
			data2 |= (byte)(keyEnabled[7] ? 1 : 0) << 7;
			return data2;
		}

	// For initializeSignature

		public static final int sigKeyEnabledLength = 3;

		// 3 elements, one bit per key.
		private static final byte signatureData0(final boolean[] sigKeyEnabled) {
			if (sigKeyEnabled == null || sigKeyEnabled.length != sigKeyEnabledLength) {
				throw new IllegalArgumentException("invalid keyEnabled");
			}
			byte data0 = 0x00;
			// Key i sets bit i, e.g. keys 0 and 2 give 5; bits 3 to 7 stay 0.
			data0 |= (byte)(sigKeyEnabled[0] ? 1 : 0) << 0;
			data0 |= (byte)(sigKeyEnabled[1] ? 1 : 0) << 1;
			data0 |= (byte)(sigKeyEnabled[2] ? 1 : 0) << 2;
			return data0;
		}

	// ===========================================================================

	public final static int dataBytes = 3;

	/**
	 * Layout by mode: PinPad padType, keyLayout, 0; KeyPad padType, key-8 byte, keys 0-7 byte;
	 * Signature key bits, 0, 0; otherwise all zero. The getter returns this array itself.
	 */
	private byte[] data;
	public final byte[] getData() { return this.data; }

	// ===========================================================================

	public static RomStartImageData initializePinPad(
		final EncodingMode encodingMode,
		final boolean imageType,
		final byte imageNumber,
		final byte padType,
		final byte keyLayout
	) {
		return new RomStartImageData(
			encodingMode,
			(byte)1,
			imageType,
			imageNumber,
			padType,
			keyLayout,
			(byte)0x00
		);
	}

	// ===========================================================================

	public static RomStartImageData initializeSlideShow(
		final EncodingMode encodingMode,
		final byte imageNumber
	) {
		return new RomStartImageData(
			encodingMode,
			(byte)2,
			false,
			imageNumber,
			(byte)0x00, (byte)0x00, (byte)0x00
		);
	}

	// ===========================================================================

	public static RomStartImageData initializeKeyPad(
		final EncodingMode encodingMode,
		final boolean imageType,
		final byte imageNumber,
		final byte padType,
		final boolean[] keyEnabled
	) {
		// keyEnabled must have exactly 9 entries; it is split into byte 1 for key 8 and byte 2 for
		// keys 0 to 7.
		return new RomStartImageData(
			encodingMode,
			(byte)3,
			imageType,
			imageNumber,
			padType,
			keyPadData1(keyEnabled),
			keyPadData2(keyEnabled)
		);
	}

	// ===========================================================================

	public static RomStartImageData initializeSignature(
		final EncodingMode encodingMode,
		final boolean imageType,
		final byte imageNumber,
		final boolean[] keyEnabled
	) {
		// Key bits go in byte 0, unlike KeyPad, which uses bytes 1 and 2; keyEnabled must have
		// exactly 3 entries.
		return new RomStartImageData(
			encodingMode,
			(byte)4,
			imageType,
			imageNumber,
			signatureData0(keyEnabled),
			(byte)0x00, (byte)0x00
		);
	}

	// ===========================================================================

	public static RomStartImageData initializeMessageBox(
		final EncodingMode encodingMode,
		final byte imageNumber
	) {
		return new RomStartImageData(
			encodingMode,
			(byte)5,
			false,
			imageNumber,
			(byte)0x00, (byte)0x00, (byte)0x00
		);
	}

	// ===========================================================================

	private RomStartImageData(
		final EncodingMode encodingMode,
		final byte operationModeType,
		final boolean imageType,
		final byte imageNumber,
		final byte data0,
		final byte data1,
		final byte data2
	) {
		// Values are stored as given; only the key arrays are checked, inside the helpers.
		this.encodingMode = encodingMode;
		this.operationModeType = operationModeType;
		this.imageType = imageType;
		this.imageNumber = imageNumber;
		this.data = new byte[] { data0, data1, data2 };
	}

	// ===========================================================================

}
