/*
 * Encodes and decodes the tablet's feature and input reports. Each getter allocates a zero-filled
 * buffer of the report's full length, puts the id in byte 0, passes it to Interface.get and reads
 * fields from byte 1 of the returned array. Each setter builds the complete report and passes it
 * to Interface.set. Private helpers convert big-endian shorts, ints, rectangles and
 * zero-terminated ASCII strings for all of them. The static initialize methods build
 * EncryptionCommand values for setEncryptionCommand, and the static decode methods parse input
 * report bodies starting at the offset just past the id.
 */
package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.Interface;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.Protocol.TlsProtocolOOB.ResetFlag;

/**
 * Provides access to the tablet's feature reports: each get and set builds the report of its id,
 * passes it to the interface and decodes what comes back. Multi-byte fields are big-endian.
 */
public final class Protocol {

	/**
	 * Provides access to the feature report identifiers.
	 */
	public static abstract class ReportId {
		public static final byte Status = 0x03;
		public static final byte Reset = 0x04;
		public static final byte HidInformation = 0x06;
		public static final byte Information = 0x08;
		public static final byte Capability = 0x09;
		public static final byte Uid = 0x0A;
		public static final byte Uid2 = 0x0B;
		public static final byte DefaultMode = 0x0C;
		public static final byte ReportRate = 0x0D;
		public static final byte RenderingMode = 0x0E;
		public static final byte Eserial = 0x0F;
		public static final byte HostPublicKey = 0x13;
		public static final byte DevicePublicKey = 0x14;
		public static final byte StartCapture = 0x15;
		public static final byte EndCapture = 0x16;
		public static final byte DHprime = 0x1A;
		public static final byte DHbase = 0x1B;
		public static final byte ClearScreen = 0x20;
		public static final byte InkingMode = 0x21;
		public static final byte InkThreshold = 0x22;
		public static final byte ClearScreenArea = 0x23;
		public static final byte StartImageDataArea = 0x24;
		public static final byte StartImageData = 0x25;
		public static final byte ImageDataBlock = 0x26;
		public static final byte EndImageData = 0x27;
		public static final byte HandwritingThicknessColor = 0x28;
		public static final byte BackgroundColor = 0x29;
		public static final byte HandwritingDisplayArea = 0x2A;
		public static final byte BacklightBrightness = 0x2B;
		public static final byte ScreenContrast = 0x2C;
		public static final byte BootScreen = 0x2F;
		public static final byte PenDataOptionMode = 0x32;
		public static final byte EncryptionCommand = 0x40;
		public static final byte EncryptionStatus = 0x50;
		/**
		 * Ids of 0x80 and above need the cast and become negative Java bytes; for example, 0x93 is
		 * -109.
		 */
		public static final byte OperationMode = (byte)0x93;
		public static final byte RomStartImageData = (byte)0x94;
		public static final byte RomImageHash = (byte)0x96;
		public static final byte RomImageDelete = (byte)0x97;
		public static final byte CurrentImageArea = (byte)0x98;
		public static final byte RomImageDisplay = (byte)0x9B;
		public static final byte ReportSizeCollection = (byte)0xFF;
	}

	/** Bytes of data in one encryption command's parameter block. */
	public static final int encryptionCommandDataSize = 64;

	/**
	 * The only state; every report goes through this interface, so whether calls may overlap
	 * depends on the Interface.
	 */
	private final Interface intf;

	public Protocol(final Interface intf)
	{
		this.intf = intf;
	}

	public Interface getInterface()
	{
		return this.intf;
	}

	//
	// Field encoding.
	//

	private static final int toUnsignedShort(final byte[] r, final int o) { return (r[o] & 0xFF) << 8 | (r[o + 1] & 0xFF); }
	/**
	 * Reads the same two bytes as toUnsignedShort but narrowed: FF FE gives 65534 there and -2
	 * here.
	 */
	private static final short toShort(final byte[] r, final int o) { return (short)toUnsignedShort(r, o); }
	/**
	 * Big-endian 32-bit value from four bytes; 00 00 01 02 gives 258, and a set top bit gives a
	 * negative int.
	 */
	private static final int toInt(final byte[] r, final int o) { return toUnsignedShort(r, o) << 16 | toUnsignedShort(r, o + 2); }

	private static final void putShort(final byte[] r, final int o, final int v)
	{
		// Stores the low 16 bits, high byte first; higher bits are dropped, so 0x12345 is stored
		// as 23 45.
		r[o] = (byte)(v >> 8);
		r[o + 1] = (byte)v;
	}

	private static final void putInt(final byte[] r, final int o, final int v)
	{
		// v >> 16 keeps the sign, but putShort stores only the low 16 bits, so the high half is
		// still written correctly.
		putShort(r, o, v >> 16);
		putShort(r, o + 2, v);
	}

	private static final byte[] copy(final byte[] r, final int o, final int length)
	{
		// Returns a fresh array, so later writes to the report buffer do not reach the returned
		// value.
		final byte[] v = new byte[length];
		System.arraycopy(r, o, v, 0, length);
		return v;
	}

	/**
	 * A zero-terminated string of at most length bytes.
	 */
	private static final String toString(final byte[] r, final int o, final int length)
	{
		int n = 0;
		// Stops at the first zero or after length bytes, so a field filled to the end needs no
		// terminator; the bytes 'A', 'B', 0 in a 9-byte field give "AB".
		while (n < length && r[o + n] != 0)
		{
			++n;
		}
		return new String(r, o, n, java.nio.charset.StandardCharsets.US_ASCII);
	}

	private static final Rectangle toRectangle(final byte[] r, final int o)
	{
		// Eight bytes as signed shorts in the order upper-left x, upper-left y, lower-right x,
		// lower-right y, matching putRectangle.
		return new Rectangle(toShort(r, o), toShort(r, o + 2), toShort(r, o + 4), toShort(r, o + 6));
	}

	private static final void putRectangle(final byte[] r, final int o, final Rectangle rect)
	{
		putShort(r, o, rect.getUpperLeftXpixel());
		putShort(r, o + 2, rect.getUpperLeftYpixel());
		putShort(r, o + 4, rect.getLowerRightXpixel());
		putShort(r, o + 6, rect.getLowerRightYpixel());
	}

	private byte[] get(final byte reportId, final int length)
		throws STUException
	{
		// Only the id is set and the rest stays zero; the array's length is the report's full
		// size, counting the id byte.
		final byte[] report = new byte[length];
		report[0] = reportId;
		// Callers index the returned array assuming it is at least length bytes long.
		return this.intf.get(report);
	}

	private void set(final byte reportId, final byte value)
		throws STUException
	{
		this.intf.set(new byte[] { reportId, value });
	}

	private void setShort(final byte reportId, final int value)
		throws STUException
	{
		// Three bytes: the id, then the big-endian value; 300 becomes 01 2C after the id.
		final byte[] report = new byte[] { reportId, 0, 0 };
		putShort(report, 1, value);
		this.intf.set(report);
	}

	private void setKey(final byte reportId, final byte[] value)
		throws STUException
	{
		// value must hold at least 16 bytes; only the first 16 are sent, and a shorter array makes
		// arraycopy throw IndexOutOfBoundsException.
		final byte[] report = new byte[17];
		report[0] = reportId;
		System.arraycopy(value, 0, report, 1, 16);
		this.intf.set(report);
	}

	private void setRectangle(final byte reportId, final Rectangle rect)
		throws STUException
	{
		// The id plus eight rectangle bytes.
		final byte[] report = new byte[9];
		report[0] = reportId;
		putRectangle(report, 1, rect);
		this.intf.set(report);
	}

	private void setRomImage(final byte reportId, final byte mode, final boolean imageType, final byte imageNumber, final int length)
		throws STUException
	{
		// length sets the whole report size; bytes after the image number stay zero.
		final byte[] report = new byte[length];
		report[0] = reportId;
		report[1] = mode;
		report[2] = (byte)(imageType ? 1 : 0);
		report[3] = imageNumber;
		this.intf.set(report);
	}

	//
	// Identity and status.
	//

	public Status getStatus()
		throws STUException
	{
		// Passes the two bytes after the id to Status as raw values.
		final byte[] r = get(ReportId.Status, 3);
		return new Status(r[1], r[2]);
	}

	public void setReset(final ResetFlag resetFlag)
		throws STUException
	{
		set(ReportId.Reset, resetFlag.getValue());
	}

	/**
	 * Model name in bytes 1 to 9, then the firmware's major and minor version.
	 */
	public Information getInformation()
		throws STUException
	{
		final byte[] r = get(ReportId.Information, 12);
		// toString stops at a zero, so a short name comes back without padding; the version bytes
		// stay raw.
		return new Information(toString(r, 1, 9), r[10], r[11]);
	}

	public Capability getCapability()
		throws STUException
	{
		// Five unsigned fields at offsets 1, 3, 5, 7 and 9, in the order Capability's constructor
		// takes them: max x, max y, max pressure, screen width, screen height.
		final byte[] r = get(ReportId.Capability, 11);
		return new Capability(toUnsignedShort(r, 1), toUnsignedShort(r, 3), toUnsignedShort(r, 5), toUnsignedShort(r, 7), toUnsignedShort(r, 9));
	}

	public HidInformation getHidInformation()
		throws STUException
	{
		final byte[] r = get(ReportId.HidInformation, 7);
		// Signed reads, so an id of 0x8000 comes back as -32768.
		return new HidInformation(toShort(r, 1), toShort(r, 3), toShort(r, 5));
	}

	public int getUid()
		throws STUException
	{
		return toInt(get(ReportId.Uid, 5), 1);
	}

	public void setUid(final int uid)
		throws STUException
	{
		// putInt fills bytes 1 to 4; uid 258 becomes 00 00 01 02.
		final byte[] report = new byte[] { ReportId.Uid, 0, 0, 0, 0 };
		putInt(report, 1, uid);
		this.intf.set(report);
	}

	public String getUid2()
		throws STUException
	{
		// Up to 10 ASCII characters from an 11-byte report.
		return toString(get(ReportId.Uid2, 11), 1, 10);
	}

	public String getEserial()
		throws STUException
	{
		// Up to 13 ASCII characters from a 14-byte report.
		return toString(get(ReportId.Eserial, 14), 1, 13);
	}

	/**
	 * Returns an array of report lengths (in bytes), indexed by report identifier, in the layout of
	 * TlsProtocolOOB.getReportSizeCollection.
	 */
	public int[] getReportSizeCollection()
		throws STUException
	{
		// Entry i sits in bytes 2i and 2i+1, so entry 255 ends at byte 511, the buffer's last
		// byte.
		final byte[] r = get(ReportId.ReportSizeCollection, 512);
		final int[] v = new int[256];
		// Starts at 1 because bytes 0 and 1 hold the id and a byte this loop does not read, which
		// leaves v[0] as 0; bytes 20 and 21 holding 00 40 give v[10] = 64.
		for (int i = 1; i <= 255; ++i)
		{
			v[i] = toUnsignedShort(r, i * 2);
		}
		return v;
	}

	//
	// Settings.
	//

	public byte getDefaultMode()
		throws STUException
	{
		// Returns the raw mode byte; compare it with DefaultMode.getValue.
		return get(ReportId.DefaultMode, 2)[1];
	}

	public void setDefaultMode(final DefaultMode defaultMode)
		throws STUException
	{
		set(ReportId.DefaultMode, defaultMode.getValue());
	}

	public int getReportRate()
		throws STUException
	{
		// Masked so rates from 128 to 255 come back positive, unlike the other single-byte
		// getters.
		return get(ReportId.ReportRate, 2)[1] & 0xFF;
	}

	/**
	 * Only the low 8 bits are sent, so 300 would go out as 44.
	 */
	public void setReportRate(final int reportRate)
		throws STUException
	{
		set(ReportId.ReportRate, (byte)reportRate);
	}

	public byte getRenderingMode()
		throws STUException
	{
		return get(ReportId.RenderingMode, 2)[1];
	}

	public void setRenderingMode(final RenderingMode renderingMode)
		throws STUException
	{
		set(ReportId.RenderingMode, renderingMode.getValue());
	}

	public byte getInkingMode()
		throws STUException
	{
		return get(ReportId.InkingMode, 2)[1];
	}

	public void setInkingMode(final InkingMode inkingMode)
		throws STUException
	{
		set(ReportId.InkingMode, inkingMode.getValue());
	}

	public InkThreshold getInkThreshold()
		throws STUException
	{
		// Two signed shorts: the on mark in bytes 1 and 2, the off mark in bytes 3 and 4.
		final byte[] r = get(ReportId.InkThreshold, 5);
		return new InkThreshold(toShort(r, 1), toShort(r, 3));
	}

	public void setInkThreshold(final InkThreshold inkThreshold)
		throws STUException
	{
		final byte[] report = new byte[] { ReportId.InkThreshold, 0, 0, 0, 0 };
		// The short getters widen to int for putShort, and negative marks keep their
		// two's-complement bytes.
		putShort(report, 1, inkThreshold.getOnPressureMark());
		putShort(report, 3, inkThreshold.getOffPressureMark());
		this.intf.set(report);
	}

	public HandwritingThicknessColor getHandwritingThicknessColor()
		throws STUException
	{
		final byte[] r = get(ReportId.HandwritingThicknessColor, 4);
		// Colour as a signed short from bytes 1 and 2, thickness from byte 3.
		return new HandwritingThicknessColor(toShort(r, 1), r[3]);
	}

	public void setHandwritingThicknessColor(final HandwritingThicknessColor handwritingThicknessColor)
		throws STUException
	{
		// Thickness goes straight into byte 3; the colour is filled in next because putShort needs
		// the array to exist.
		final byte[] report = new byte[] { ReportId.HandwritingThicknessColor, 0, 0, handwritingThicknessColor.getPenThickness() };
		putShort(report, 1, handwritingThicknessColor.getPenColor());
		this.intf.set(report);
	}

	public int getBackgroundColor()
		throws STUException
	{
		// Unsigned, so a colour of 0xFFFF reads as 65535.
		return toUnsignedShort(get(ReportId.BackgroundColor, 3), 1);
	}

	public void setBackgroundColor(final int color)
		throws STUException
	{
		setShort(ReportId.BackgroundColor, color);
	}

	public Rectangle getHandwritingDisplayArea()
		throws STUException
	{
		return toRectangle(get(ReportId.HandwritingDisplayArea, 9), 1);
	}

	public void setHandwritingDisplayArea(final Rectangle rect)
		throws STUException
	{
		setRectangle(ReportId.HandwritingDisplayArea, rect);
	}

	public int getBacklightBrightness()
		throws STUException
	{
		// Unsigned 16-bit read from bytes 1 and 2.
		return toUnsignedShort(get(ReportId.BacklightBrightness, 3), 1);
	}

	public void setBacklightBrightness(final int backlightBrightness)
		throws STUException
	{
		setShort(ReportId.BacklightBrightness, backlightBrightness);
	}

	public int getScreenContrast()
		throws STUException
	{
		return toUnsignedShort(get(ReportId.ScreenContrast, 3), 1);
	}

	public void setScreenContrast(final int screenContrast)
		throws STUException
	{
		setShort(ReportId.ScreenContrast, screenContrast);
	}

	public byte getBootScreen()
		throws STUException
	{
		return get(ReportId.BootScreen, 2)[1];
	}

	public void setBootScreen(final BootScreenFlag bootScreenFlag)
		throws STUException
	{
		set(ReportId.BootScreen, bootScreenFlag.getValue());
	}

	public byte getPenDataOptionMode()
		throws STUException
	{
		return get(ReportId.PenDataOptionMode, 2)[1];
	}

	public void setPenDataOptionMode(final PenDataOptionMode penDataOptionMode)
		throws STUException
	{
		set(ReportId.PenDataOptionMode, penDataOptionMode.getValue());
	}

	//
	// Screen and images.
	//

	public void setClearScreen()
		throws STUException
	{
		set(ReportId.ClearScreen, (byte)0);
	}

	public void setClearScreenArea(final Rectangle rect)
		throws STUException
	{
		setRectangle(ReportId.ClearScreenArea, rect);
	}

	/**
	 * Takes the raw encoding byte, unlike setStartImageDataArea, which takes an EncodingMode.
	 */
	public void setStartImageData(final byte encodingMode)
		throws STUException
	{
		set(ReportId.StartImageData, encodingMode);
	}

	public void setStartImageDataArea(final EncodingMode encodingMode, final Rectangle rect)
		throws STUException
	{
		// Ten bytes: the id, the encoding byte, then the rectangle from byte 2.
		final byte[] report = new byte[10];
		report[0] = ReportId.StartImageDataArea;
		report[1] = encodingMode.getValue();
		putRectangle(report, 2, rect);
		this.intf.set(report);
	}

	/**
	 * Sends length bytes of data from offset in one block report: its id, the count, then
	 * maxImageBlockSize bytes, zero-padded.
	 */
	public void setImageDataBlock(final byte[] data, final int offset, final int length, final int maxImageBlockSize)
		throws STUException
	{
		// Fixed size whatever length is, so the last, shorter block is zero-padded; length must
		// not exceed maxImageBlockSize, or arraycopy overruns the report and throws. A
		// maxImageBlockSize of 253 gives a 256-byte report.
		final byte[] report = new byte[maxImageBlockSize + 3];
		report[0] = ReportId.ImageDataBlock;
		// Count of real data bytes, big-endian in bytes 1 and 2, so the receiver can tell data
		// from padding.
		putShort(report, 1, length);
		System.arraycopy(data, offset, report, 3, length);
		// Uses the interface's write path when it has one and otherwise sends the block as a
		// feature report; the bytes are the same either way.
		if (this.intf.supportsWrite())
		{
			this.intf.write(report);
		}
		else
		{
			this.intf.set(report);
		}
	}

	public void setEndImageData(final EndImageDataFlag endImageDataFlag)
		throws STUException
	{
		set(ReportId.EndImageData, endImageDataFlag.getValue());
	}

	public Rectangle getCurrentImageArea()
		throws STUException
	{
		return toRectangle(get(ReportId.CurrentImageArea, 9), 1);
	}

	//
	// Operation modes and ROM images.
	//

	public void setOperationMode(final OperationMode operationMode)
		throws STUException
	{
		// The id, the mode type, then OperationMode.dataBytes of mode data; getData must return at
		// least that many bytes.
		final byte[] report = new byte[2 + OperationMode.dataBytes];
		report[0] = ReportId.OperationMode;
		report[1] = operationMode.getOperationModeType();
		System.arraycopy(operationMode.getData(), 0, report, 2, OperationMode.dataBytes);
		this.intf.set(report);
	}

	public OperationMode getOperationMode()
		throws STUException
	{
		// The whole report, id included, goes to OperationMode's constructor to parse.
		return new OperationMode(get(ReportId.OperationMode, 2 + OperationMode.dataBytes));
	}

	public void setRomStartImageData(final RomStartImageData romStartImageData)
		throws STUException
	{
		// Five header bytes (id, encoding, mode type, image type as 1 or 0, image number cut to a
		// byte), then the fixed data block.
		final byte[] report = new byte[5 + RomStartImageData.dataBytes];
		report[0] = ReportId.RomStartImageData;
		report[1] = romStartImageData.getEncodingMode().getValue();
		report[2] = romStartImageData.getOperationModeType();
		report[3] = (byte)(romStartImageData.getImageType() ? 1 : 0);
		report[4] = (byte)romStartImageData.getImageNumber();
		System.arraycopy(romStartImageData.getData(), 0, report, 5, RomStartImageData.dataBytes);
		this.intf.set(report);
	}

	public void setRomImageHash(final byte operationModeType, final boolean imageType, final byte imageNumber)
		throws STUException
	{
		// Sends a report of RomImageHash.length bytes with only the four header bytes set.
		setRomImage(ReportId.RomImageHash, operationModeType, imageType, imageNumber, RomImageHash.length);
	}

	/**
	 * Byte 2 holds the image type in bit 0 and the result above it; the hash follows from byte 4.
	 */
	public RomImageHash getRomImageHash()
		throws STUException
	{
		final byte[] r = get(ReportId.RomImageHash, RomImageHash.length);
		// r[2] = 0x05 gives image type true and result 2; the & 0xFF keeps the shift unsigned, so
		// 0x81 gives 64 rather than -64.
		return new RomImageHash(r[1], (r[2] & 1) != 0, r[3], (byte)((r[2] & 0xFF) >> 1), r, 4);
	}

	public void setRomImageDelete(final byte romImageDeleteMode, final boolean imageType, final byte imageNumber)
		throws STUException
	{
		// Only the four header bytes are sent.
		setRomImage(ReportId.RomImageDelete, romImageDeleteMode, imageType, imageNumber, 4);
	}

	public void setRomImageDisplay(final byte operationModeType, final boolean imageType, final byte imageNumber)
		throws STUException
	{
		setRomImage(ReportId.RomImageDisplay, operationModeType, imageType, imageNumber, 4);
	}

	//
	// Encryption.
	//

	public void setStartCapture(final int sessionId)
		throws STUException
	{
		final byte[] report = new byte[] { ReportId.StartCapture, 0, 0, 0, 0 };
		// Session id as a big-endian int in bytes 1 to 4; the same id leads the encrypted pen and
		// event data that the decoders below read.
		putInt(report, 1, sessionId);
		this.intf.set(report);
	}

	public void setEndCapture()
		throws STUException
	{
		set(ReportId.EndCapture, (byte)0);
	}

	public DHprime getDHprime()
		throws STUException
	{
		// Copies the 16 bytes after the id out of the report buffer.
		return new DHprime(copy(get(ReportId.DHprime, 17), 1, 16));
	}

	public void setDHprime(final DHprime dhPrime)
		throws STUException
	{
		setKey(ReportId.DHprime, dhPrime.getValue());
	}

	public DHbase getDHbase()
		throws STUException
	{
		return new DHbase(copy(get(ReportId.DHbase, 17), 1, 16));
	}

	public void setDHbase(final DHbase dhBase)
		throws STUException
	{
		setKey(ReportId.DHbase, dhBase.getValue());
	}

	public PublicKey getHostPublicKey()
		throws STUException
	{
		// Returned as a plain PublicKey, while getDevicePublicKey wraps the same layout as a
		// DevicePublicKey.
		return new PublicKey(copy(get(ReportId.HostPublicKey, 17), 1, 16));
	}

	public void setHostPublicKey(final PublicKey hostPublicKey)
		throws STUException
	{
		setKey(ReportId.HostPublicKey, hostPublicKey.getValue());
	}

	public DevicePublicKey getDevicePublicKey()
		throws STUException
	{
		// Reuses the input-report decoder with offset 1.
		return decodeDevicePublicKey(get(ReportId.DevicePublicKey, 17), 1);
	}

	public EncryptionStatus getEncryptionStatus()
		throws STUException
	{
		// Of the 17-byte report, decodeEncryptionStatus reads bytes 1 to 7.
		return decodeEncryptionStatus(get(ReportId.EncryptionStatus, 17), 1);
	}

	/**
	 * The command's report: its id, command number, parameter, length or index, then the data.
	 */
	public void setEncryptionCommand(final EncryptionCommand encryptionCommand)
		throws STUException
	{
		// Always 68 bytes; data is copied at its own length from byte 4, so more than 64 data
		// bytes make arraycopy throw and fewer leave zeros.
		final byte[] report = new byte[4 + encryptionCommandDataSize];
		report[0] = ReportId.EncryptionCommand;
		report[1] = encryptionCommand.getEncryptionCommandNumber();
		report[2] = encryptionCommand.getParameter();
		report[3] = encryptionCommand.getLengthOrIndex();
		System.arraycopy(encryptionCommand.getData(), 0, report, 4, encryptionCommand.getData().length);
		this.intf.set(report);
	}

	/**
	 * Reads back the result of the last command; its data is as long as its length field says.
	 */
	public EncryptionCommand getEncryptionCommand(final EncryptionCommandNumber encryptionCommandNumber)
		throws STUException
	{
		// Only the id and the command number are set in the request; the rest of the array comes
		// back from the tablet.
		final byte[] report = new byte[4 + encryptionCommandDataSize];
		report[0] = ReportId.EncryptionCommand;
		report[1] = encryptionCommandNumber.getValue();
		final byte[] r = this.intf.get(report);
		// Clamped to the 64-byte area: a length byte of 0x80 reads as 128 and is cut to 64, so
		// copy stays inside the report.
		final int length = Math.min(r[3] & 0xFF, encryptionCommandDataSize);
		return new EncryptionCommand(r[1], r[2], r[3], copy(r, 4, length));
	}

	public static EncryptionCommand initializeSetEncryptionType(final SymmetricKeyType symmetricKeyType, final AsymmetricPaddingType asymmetricPaddingType, final AsymmetricKeyType asymmetricKeyType)
	{
		// Three bytes in the order symmetric key, padding, asymmetric key, so the length byte is
		// 3.
		final byte[] data = new byte[] { symmetricKeyType.getValue(), asymmetricPaddingType.getValue(), asymmetricKeyType.getValue() };
		return new EncryptionCommand(EncryptionCommandNumber.SetEncryptionType.getValue(), (byte)0, (byte)data.length, data);
	}

	public static EncryptionCommand initializeSetParameterBlock(final EncryptionCommandParameterBlockIndex index, final byte[] data)
	{
		// The length byte is data.length; data longer than 64 bytes cannot then be sent by
		// setEncryptionCommand.
		return new EncryptionCommand(EncryptionCommandNumber.SetParameterBlock.getValue(), index.getValue(), (byte)data.length, data);
	}

	public static EncryptionCommand initializeGetParameterBlock(final EncryptionCommandParameterBlockIndex index, final byte blockNumber)
	{
		// The length-or-index byte carries the block number here, and there is no data.
		return new EncryptionCommand(EncryptionCommandNumber.GetParameterBlock.getValue(), index.getValue(), blockNumber, new byte[0]);
	}

	public static EncryptionCommand initializeGenerateSymmetricKey()
	{
		return new EncryptionCommand(EncryptionCommandNumber.GenerateSymmetricKey.getValue(), (byte)0, (byte)0, new byte[0]);
	}

	//
	// Input report decoding; o is the offset of the data after the report id.
	//

	/**
	 * Pressure in the low 12 bits of the first two bytes, rdy in bit 15 and sw in bit 12, then x
	 * and y.
	 */
	public static PenData decodePenData(final byte[] r, final int o)
	{
		// Bytes 90 64 00 10 00 20 give rdy 1, sw 1, pressure 0x064 = 100, x 16 and y 32; shifting
		// the signed byte is harmless because & 1 keeps just the one bit.
		return new PenData((byte)((r[o] >> 7) & 1), (byte)((r[o] >> 4) & 1), (short)(toUnsignedShort(r, o) & 0x0FFF), toShort(r, o + 2), toShort(r, o + 4));
	}

	public static PenDataOption decodePenDataOption(final byte[] r, final int o)
	{
		// The option short follows the six sample bytes.
		return new PenDataOption(decodePenData(r, o), toShort(r, o + 6));
	}

	public static PenDataTimeCountSequence decodePenDataTimeCountSequence(final byte[] r, final int o)
	{
		return new PenDataTimeCountSequence(decodePenData(r, o), toShort(r, o + 6), toShort(r, o + 8));
	}

	/**
	 * The session id, then two pen data.
	 */
	public static PenDataEncrypted decodePenDataEncrypted(final byte[] r, final int o)
	{
		// Samples at offsets 4 and 10, six bytes each, ending at o + 16.
		return new PenDataEncrypted(toInt(r, o), decodePenData(r, o + 4), decodePenData(r, o + 10));
	}

	public static PenDataEncryptedOption decodePenDataEncryptedOption(final byte[] r, final int o)
	{
		// The options follow the 16-byte encrypted pair, at o + 16 and o + 18.
		return new PenDataEncryptedOption(decodePenDataEncrypted(r, o), toShort(r, o + 16), toShort(r, o + 18));
	}

	/**
	 * The session id, then the pen data with its time count and sequence.
	 */
	public static PenDataTimeCountSequenceEncrypted decodePenDataTimeCountSequenceEncrypted(final byte[] r, final int o)
	{
		// The sample, time count and sequence start after the 4-byte session id.
		return new PenDataTimeCountSequenceEncrypted(decodePenDataTimeCountSequence(r, o + 4), toInt(r, o));
	}

	public static EventDataPinPad decodeEventDataPinPad(final byte[] r, final int o)
	{
		// The event classes parse their own fields starting from o.
		return new EventDataPinPad(r, o);
	}

	public static EventDataKeyPad decodeEventDataKeyPad(final byte[] r, final int o)
	{
		return new EventDataKeyPad(r, o);
	}

	public static EventDataSignature decodeEventDataSignature(final byte[] r, final int o)
	{
		return new EventDataSignature(r, o);
	}

	/**
	 * The session id in bytes 0 to 3, the event data from byte 6.
	 */
	public static EventDataPinPadEncrypted decodeEventDataPinPadEncrypted(final byte[] r, final int o)
	{
		// This decoder does not read bytes o + 4 and o + 5.
		return new EventDataPinPadEncrypted(new EventDataPinPad(r, o + 6), toInt(r, o));
	}

	public static EventDataKeyPadEncrypted decodeEventDataKeyPadEncrypted(final byte[] r, final int o)
	{
		return new EventDataKeyPadEncrypted(new EventDataKeyPad(r, o + 6), toInt(r, o));
	}

	public static EventDataSignatureEncrypted decodeEventDataSignatureEncrypted(final byte[] r, final int o)
	{
		return new EventDataSignatureEncrypted(new EventDataSignature(r, o + 6), toInt(r, o));
	}

	public static EncryptionStatus decodeEncryptionStatus(final byte[] r, final int o)
	{
		// Seven consecutive raw bytes in the order EncryptionStatus's constructor takes them;
		// nothing is masked or range-checked.
		return new EncryptionStatus(r[o], r[o + 1], r[o + 2], r[o + 3], r[o + 4], r[o + 5], r[o + 6]);
	}

	public static DevicePublicKey decodeDevicePublicKey(final byte[] r, final int o)
	{
		// Copies the 16 bytes, so the key does not share the report buffer.
		return new DevicePublicKey(new PublicKey(copy(r, o, 16)));
	}
}
