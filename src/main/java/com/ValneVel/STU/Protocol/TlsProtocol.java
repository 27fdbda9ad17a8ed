package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceQueue;
import com.ValneVel.STU.InterfaceTLS;
import com.ValneVel.STU.STUException;

/**
 * Provides access to TLS commands.
 */
public final class TlsProtocol {

	/**
	 * Each extractor returns one byte of an int: highestByte is bits 24-31 and lowestByte is bits
	 * 0-7. For 0x1234, secondByte gives 0x12 and lowestByte gives 0x34.
	 */
	private static final byte lowestByte(int n) { return (byte)(n & 0xFF); }
	private static final byte secondByte(int n) { return (byte)((n >> 8) & 0xFF); }
	private static final byte thirdByte(int n) { return (byte)((n >> 16) & 0xFF); }
	private static final byte highestByte(int n) { return (byte)((n >> 24) & 0xFF); }

	/**
	 * Masking undoes Java's sign extension, so the byte 0xF0 becomes 240 rather than -16.
	 */
	private static final int toUnsigned(byte n) { return n & 0xFF; }
	private static final int toUnsignedShort(byte highestByte, byte lowestByte) {
		return
			toUnsigned(highestByte) << 8 |
			toUnsigned(lowestByte);
	}
	/**
	 * Bytes are combined most significant first. Because the result is an int, a top byte of 0x80
	 * or more gives a negative value.
	 */
	private static final int toUnsignedInt(byte highestByte, byte secondByte, byte thirdByte, byte lowestByte) {
		return
			toUnsigned(highestByte) << 24 |
			toUnsigned(secondByte) << 16 |
			toUnsigned(thirdByte) << 8 |
			toUnsigned(lowestByte);
	}

	/**
	 * Narrowing keeps the 16 bits but makes the value signed, so 0x80 0x00 decodes to -32768. That
	 * is why constants such as ReturnValueStatus.Error carry a (short) cast.
	 */
	private static final short toShort(byte highestByte, byte lowestByte) { return (short)(toUnsignedShort(highestByte, lowestByte) & 0xFFFF); }

	private InterfaceTLS intf;

	/** Size of the packet header in bytes. */
	public static final int PACKET_HEADER_SIZE = 6;

	/**
	 * Initializes TlsProtocol using the provided interface.
	 * <p>The interface should have exclusive access to the STU device.</p>
	 * @param i an interface connected to an STU device
	 */
	public TlsProtocol(InterfaceTLS i)
	{
		// Commands read intf on every call, so setInterface takes effect from the next command.
		intf = i;
	}

	/**
	 * Gets the interface used to communicate with the device.
	 * @return an interface connected to an STU device
	 */
	public InterfaceTLS getInterface()
	{
		return intf;
	}

	/**
	 * Sets the interface used to communicate with the device. After setting a different interface, subsequent commands will use it.
	 * <p>The interface should have exclusive access to the STU device.</p>
	 * @param i an interface connected to an STU device
	 */
	public void setInterface(InterfaceTLS i)
	{
		intf = i;
	}

	/**
	 * This class provides access to the TLS packet identifiers.
	 */
	public static abstract class PacketId {

		/**
		 * Specifies the highest protocol level supported by the host application.
		 */
		public static final short ProtocolVersion = 0x0001;
		/** Generates CSR. */
		public static final short GenerateCSR = 0x0010;
		/** Cancels CSR generation. */
		public static final short GenerateCSR_Cancel = 0x0011;
		/** Imports TLS certificate. */
		public static final short ImportCertificate = 0x0012;
		/** Destroys TLS certificate. */
		public static final short DestroyCertificate = 0x0013;
		/** Updates CRL for TLS certificate. */
		public static final short UpdateCRL = 0x0014;
		/** Deletes CRL from TLS certificate. */
		public static final short DeleteCRL = 0x0015;
		public static final short CurrentCertificate = 0x0016;

		/** Return value. */
		public static final short ReturnValue = (short)0x0080;

		public static final short Legacy_GetFeature = (short)0x0102;
		public static final short Legacy_SetFeature = (short)0x0103;
		public static final short Legacy_PenData = (short)0x0104;
		public static final short Legacy_EventData = (short)0x0105;
		public static final short Legacy_Write = (short)0x0106;
	}

	/**
	 * This class provides access to the ReturnValue status field values.
	 */
	public static abstract class ReturnValueStatus {
		/** Success. */
		public static final short Success = (short)0x0000;
		/** Pending. */
		public static final short Pending = (short)0x4001;
		/** Pending after CSR. */
		public static final short Pending_CSR = (short)0x4002;
		/** CSR available. */
		public static final short CSR = (short)0x4003;
		/** Pending CRL. */
		public static final short Pending_CRL = (short)0x4004;
		/* Errors. */
		/** Error. */
		public static final short Error = (short)0x8000;
		/** Busy. */
		public static final short Error_Busy = (short)0x8001;
		/** Unspecified. */
		public static final short Error_Unspecified = (short)0xFFFF;
	}

	/**
	 * Contains the fields from a ReturnValue message.
	 */
	public static class ReturnValue {
		/**
		 * This holds the length stated in the header, which need not match the length of the array
		 * received.
		 */
		private int size;
		private short packetId;
		private short returnValueStatus;

		/**
		 * Initializes a new instance of ReturnValue.
		 * @param packetSize the size of the packet
		 * @param packetId the packet identifier
		 * @param returnValueStatus one of {@link ReturnValueStatus}
		 */
		public ReturnValue(int packetSize, short packetId, short returnValueStatus)
		{
			this.size = packetSize;
			this.packetId = packetId;
			this.returnValueStatus = returnValueStatus;
		}

		/**
		 * Gets the size of the packet.
		 * @return the size of the packet in bytes
		 */
		public final int getSize() { return size; }
		/**
		 * Gets the packet identifier.
		 * @return the packet identifier
		 */
		public final short getPacketId() { return packetId; }
		/**
		 * Gets the return value status.
		 * @return the return value status
		 */
		public final short getReturnValueStatus() { return returnValueStatus; }
	}

	/**
	 * Creates a SendHint from the data that will be sent.
	 * @param report data packet
	 * @return a SendHint structure
	 */
	public static SendHint makeSendHint(byte[] report)
	{
		// Reports shorter than the 6-byte header get packet id 0 instead of reading past the end
		// of the array.
		short packetId = ((report.length >= PACKET_HEADER_SIZE) ? TlsProtocol.decodeReport_packetId(report) : 0);
		// Only the legacy get/set feature packets carry a feature report id, in the first byte
		// after the header. Any other packet, or one with no payload, gets 0.
		byte featureReportId = ((report.length >= PACKET_HEADER_SIZE+1) && (packetId == PacketId.Legacy_GetFeature || packetId == PacketId.Legacy_SetFeature) ? report[PACKET_HEADER_SIZE] : 0);
		return new SendHint(packetId, featureReportId);
	}

	public static class ReturnValue_ProtocolVersion extends ReturnValue {
		private short activeLevel;
		private short[] supportedLevels;

		public ReturnValue_ProtocolVersion(ReturnValue v, short activeLevel, short[] supportedLevels)
		{
			super(v.getSize(), v.getPacketId(), v.getReturnValueStatus());
			this.activeLevel = activeLevel;
			// The levels are cloned on the way in and on the way out, so callers cannot change the
			// stored levels through either array.
			this.supportedLevels = supportedLevels.clone();
		}

		public final short getActiveLevel() { return activeLevel; }
		public final short[] getSupportedLevels() { return supportedLevels.clone(); }
	}

	public static class ReturnValue_Pending extends ReturnValue {
		private short counter;
		private byte statusFlags;

		public ReturnValue_Pending(ReturnValue v, short counter, byte statusFlags)
		{
			super(v.getSize(), v.getPacketId(), v.getReturnValueStatus());
			this.counter = counter;
			this.statusFlags = statusFlags;
		}

		public final short getCounter() { return counter; }
		public final byte getStatusFlags() { return statusFlags; }
	}

	public static class ReturnValue_GenerateCSR extends ReturnValue {
		private byte[] csr;

		public ReturnValue_GenerateCSR(ReturnValue v, byte[] csr)
		{
			super(v.getSize(), v.getPacketId(), v.getReturnValueStatus());
			this.csr = csr.clone();
		}

		public final byte[] getCSR() { return csr.clone(); }
	}

	public static class ReturnValue_CurrentCertificate extends ReturnValue {
		byte certificateIndex;
		private byte[] certificateDER;

		public ReturnValue_CurrentCertificate(ReturnValue v, byte certificateIndex, byte[] certificateDER)
		{
			super(v.getSize(), v.getPacketId(), v.getReturnValueStatus());
			this.certificateIndex = certificateIndex;
			this.certificateDER = certificateDER.clone();
		}

		public final byte getCertificateIndex() { return certificateIndex; }
		public final byte[] getCertificateDER() { return certificateDER.clone(); }
	}

	//
	// Report decoding.
	//

	/**
	 * Builds a packet header.
	 * <p>The packet should already have the correct size.</p>
	 * @param report packet
	 * @param packetId packet
	 */
	public static void setPacketHeader(byte[] report, short packetId)
	{
		// The length field counts the whole report, header included, most significant byte first
		// in bytes 0 to 3. Bytes 4 and 5 hold the packet id. An 8-byte ProtocolVersion report
		// starts 00 00 00 08 00 01. The array must already have its final size, because
		// report.length is written here.
		report[0] = highestByte(report.length);
		report[1] = thirdByte(report.length);
		report[2] = secondByte(report.length);
		report[3] = lowestByte(report.length);
		report[4] = secondByte(packetId);
		report[5] = lowestByte(packetId);
	}

	/**
	 * Reads the packet size.
	 * @param report packet
	 * @return the size of the packet as specified by the packet header
	 */
	public static int decodeReport_size(byte[] report)
	{
		return toUnsignedInt(report[0], report[1], report[2], report[3]);
	}

	/**
	 * Reads the packet identifier.
	 * @param report packet
	 * @return the packet identifier specified by the packet header
	 */
	public static short decodeReport_packetId(byte[] report)
	{
		return toShort(report[4], report[5]);
	}

	/**
	 * Reads the return value status.
	 * @param report packet
	 * @return the return value status specified by the packet header
	 */
	public static short decodeReport_returnValueStatus(byte[] report)
	{
		// The status sits right after the header in bytes 6 and 7. A report shorter than 8 bytes
		// throws ArrayIndexOutOfBoundsException here.
		return toShort(report[6], report[7]);
	}

	public static ReturnValue decodeReport_ReturnValue(byte[] report)
	{
		return new ReturnValue(
			decodeReport_size(report),
			decodeReport_packetId(report),
			decodeReport_returnValueStatus(report)
			);
	}

	public static ReturnValue_ProtocolVersion decodeReport_ReturnValue_ProtocolVersion(byte[] report)
	{
		short activeLevel = toShort(report[8], report[9]);
		// Supported levels fill the rest of the report from byte 10, two bytes each, and an odd
		// trailing byte is dropped. A 15-byte report gives (15-10)/2 = 2 levels, and a 10-byte
		// report gives none.
		int levelCount = (report.length - 10) / 2;
		short[] supportedLevels = new short[levelCount];
		for (int i=0; i<levelCount; ++i)
		{
			supportedLevels[i] = toShort(report[10 + i*2], report[11 + i*2]);
		}
		return new ReturnValue_ProtocolVersion(
			decodeReport_ReturnValue(report),
			activeLevel,
			supportedLevels
			);
	}

	public static ReturnValue_Pending decodeReport_ReturnValue_Pending(byte[] report)
	{
		// The counter is in bytes 8-9 and the flags are in byte 10, so this reply needs at least
		// 11 bytes.
		short counter = toShort(report[8], report[9]);
		byte statusFlags = report[10];
		return new ReturnValue_Pending(
			decodeReport_ReturnValue(report),
			counter,
			statusFlags
			);
	}

	public static ReturnValue_GenerateCSR decodeReport_ReturnValue_GenerateCSR(byte[] report)
	{
		// The CSR is every byte after the status field. An 8-byte report yields an empty array.
		byte[] csr = new byte[report.length-8];
		System.arraycopy(report, 8, csr, 0, csr.length);
		return new ReturnValue_GenerateCSR(
			decodeReport_ReturnValue(report),
			csr
			);
	}

	public static ReturnValue_CurrentCertificate decodeReport_ReturnValue_CurrentCertificate(byte[] report)
	{
		byte certificateIndex = report[8];
		// The DER bytes start after the one-byte index at offset 8. Reports shorter than 9 bytes
		// throw on reading the index first.
		byte[] certificateDER = new byte[report.length-9];
		System.arraycopy(report, 9, certificateDER, 0, certificateDER.length);
		return new ReturnValue_CurrentCertificate(
			decodeReport_ReturnValue(report),
			certificateIndex,
			certificateDER
			);
	}

	public static void decodeReport(byte[] report, ReturnValue data)
	{
		ReturnValue v = decodeReport_ReturnValue(report);
		data.size = v.size;
		data.packetId = v.packetId;
		data.returnValueStatus = v.returnValueStatus;
	}

	public static void decodeReport(byte[] report, ReturnValue_ProtocolVersion data)
	{
		ReturnValue_ProtocolVersion v = decodeReport_ReturnValue_ProtocolVersion(report);
		decodeReport(report, (ReturnValue)data);
		data.activeLevel = v.activeLevel;
		data.supportedLevels = v.supportedLevels;
	}

	public static void decodeReport(byte[] report, ReturnValue_Pending data)
	{
		ReturnValue_Pending v = decodeReport_ReturnValue_Pending(report);
		decodeReport(report, (ReturnValue)data);
		data.counter = v.counter;
		data.statusFlags = v.statusFlags;
	}

	public static void decodeReport(byte[] report, ReturnValue_GenerateCSR data)
	{
		ReturnValue_GenerateCSR v = decodeReport_ReturnValue_GenerateCSR(report);
		decodeReport(report, (ReturnValue)data);
		data.csr = v.csr;
	}

	public static void decodeReport(byte[] report, ReturnValue_CurrentCertificate data)
	{
		ReturnValue_CurrentCertificate v = decodeReport_ReturnValue_CurrentCertificate(report);
		decodeReport(report, (ReturnValue)data);
		data.certificateIndex = v.certificateIndex;
		data.certificateDER = v.certificateDER;
	}

	//
	// Device commands.
	//

	/**
	 * Specifies the protocol level supported by the host application.
	 *
	 * @param desiredProtocolLevel the desired protocol level
	 * @return the active protocol level and the supported levels
	 */
	public ReturnValue_ProtocolVersion sendProtocolVersion(short desiredProtocolLevel)
		throws STUException
	{
		byte[] report = new byte[8];
		setPacketHeader(report, PacketId.ProtocolVersion);
		// The desired level goes most significant byte first into the two bytes after the header,
		// making an 8-byte report.
		report[PACKET_HEADER_SIZE + 0] = secondByte(desiredProtocolLevel);
		report[PACKET_HEADER_SIZE + 1] = lowestByte(desiredProtocolLevel);

		report = intf.send(report);
		// Decoding reads the array that send returned, not the request.
		return decodeReport_ReturnValue_ProtocolVersion(report);
	}

	/**
	 * Generate Certificate Signing Request (CSR) from the device.
	 *
	 * @param tlsCipherSuiteId The cipher suite id
	 * @param countryName C
	 * @param stateOrProvinceName ST
	 * @param localityName L
	 * @param organisationName O
	 * @param organisationalUnitName OU
	 * @param commonName CN
	 * @param emailAddress emailAddress
	 * @param password challengePassword
	 *
	 */
	public InterfaceQueue sendGenerateCSR(short tlsCipherSuiteId, String countryName, String stateOrProvinceName, String localityName, String organisationName, String organisationalUnitName, String commonName, String emailAddress, String password)
		throws STUException
	{
		// The field order is fixed: C, ST, L, O, OU, CN, emailAddress, then challenge password. A
		// null argument throws NullPointerException here, and an empty string is encoded as a lone
		// zero byte.
		byte[][] fields = new byte[][] { countryName.getBytes(), stateOrProvinceName.getBytes(), localityName.getBytes(), organisationName.getBytes(), organisationalUnitName.getBytes(), commonName.getBytes(), emailAddress.getBytes(), password.getBytes() };
		int fieldsSize = 0;
		for (int i=0; i<fields.length; ++i)
		{
			fieldsSize += fields[i].length;
		}

		// header and cipher suite id, then each field followed by a zero terminator
		byte[] report = new byte[8 + fieldsSize + fields.length];
		setPacketHeader(report, PacketId.GenerateCSR);
		report[PACKET_HEADER_SIZE + 0] = secondByte(tlsCipherSuiteId);
		report[PACKET_HEADER_SIZE + 1] = lowestByte(tlsCipherSuiteId);
		int pos = 8;
		for (int i=0; i<fields.length; ++i)
		{
			System.arraycopy(fields[i], 0, report, pos, fields[i].length);
			pos += fields[i].length; 
			// Every field gets a terminator, the last one included, so the write position ends
			// exactly at report.length. If every field is "a", the report is 8 + 8 + 8 = 24 bytes.
			report[pos++] = 0;
		}

		// Replies to this command come back through the returned queue instead of being decoded
		// here.
		return intf.send(report, InterfaceTLS.InterfaceQueueSelector.tag);
	}

	/**
	 * Cancel Certificate Signing Request (CSR) operation that has not yet complete.
	 */
	public ReturnValue sendGenerateCSR_Cancel()
		throws STUException
	{
		// This is a header-only command: the 6 bytes carry just the length and the packet id.
		byte[] report = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(report, PacketId.GenerateCSR_Cancel);

		report = intf.send(report);
		return decodeReport_ReturnValue(report);
	}

	public enum ClientAuthentication {
		/**
		 * Specifies certificate will only authenticate itself.
		 */
		Single((byte)0x00),
		/**
		 * Specifies certificate will authenticate itself and peer.
		 */
		Mutual((byte)0x01),
		;

		private final byte value;

		ClientAuthentication(byte v)
		{
			value = v;
		}

		/**
		 * This byte is sent as the single payload byte of ImportCertificate.
		 */
		public final byte getValue() { return value; }
	}

	/**
	 * Installs a trusted certificate onto the device.
	 */
	public ReturnValue sendImportCertificate(ClientAuthentication clientAuthentication, byte[] certificateDER)
		throws STUException
	{
		// One flag byte follows the header, and the DER certificate is copied unchanged from byte
		// 7.
		byte[] report = new byte[7 + certificateDER.length];
		setPacketHeader(report, PacketId.ImportCertificate);
		report[PACKET_HEADER_SIZE + 0] = clientAuthentication.getValue();
		System.arraycopy(certificateDER, 0, report, 7, certificateDER.length);

		report = intf.send(report);
		return decodeReport_ReturnValue(report);
	}

	/**
	 * Destroys the certificate installed on the device.
	 */
	public ReturnValue sendDestroyCertificate()
		throws STUException
	{
		byte[] report = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(report, PacketId.DestroyCertificate);

		report = intf.send(report);
		return decodeReport_ReturnValue(report);
	}

	/**
	 * Installs the Certificate Revocation List (CRL) for server authentication.
	 */
	public InterfaceQueue sendUpdateCRL(byte[] crl)
		throws STUException
	{
		byte[] report = new byte[PACKET_HEADER_SIZE + crl.length];
		setPacketHeader(report, PacketId.UpdateCRL);
		// The CRL bytes follow the header directly, with no length or flag of their own.
		System.arraycopy(crl, 0, report, PACKET_HEADER_SIZE, crl.length);

		// As with GenerateCSR, replies come back through the queue and are not decoded here.
		return intf.send(report, InterfaceTLS.InterfaceQueueSelector.tag);
	}

	/**
	 * Destroys the Certificate Revocation List (CRL) installed on the device for server authentication.
	 */
	public ReturnValue sendDeleteCRL()
		throws STUException
	{
		byte[] report = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(report, PacketId.DeleteCRL);

		report = intf.send(report);
		return decodeReport_ReturnValue(report);
	}

	/**
	 * Returns current certificate index and certificate.
	 */
	public ReturnValue_CurrentCertificate sendCurrentCertificate()
		throws STUException
	{
		byte[] report = new byte[PACKET_HEADER_SIZE];
		setPacketHeader(report, PacketId.CurrentCertificate);

		report = intf.send(report);
		return decodeReport_ReturnValue_CurrentCertificate(report);
	}
}
