/*
 * Builds the multi-step sequences of the tablet protocol on top of Protocol's single reports.
 * statusCanSend is the gate, and waitForStatusToSend polls getStatus until that gate opens, so
 * every image write waits before its start report, before each data block and before the end
 * commit. The key exchanges poll a read-back value with the same retry-and-sleep loop. An
 * exhausted loop or an interrupted sleep becomes TimeoutException. The legacy helpers wrap
 * payloads in TLS packet headers, and checkReturnValueStatus and waitForReturn interpret the
 * replies. The class keeps no state, and its private constructor stops it from being instantiated.
 */
package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceQueue;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.TimeoutException;

import java.util.Date;

/**
 * The rules and sequences that several Protocol commands make together.
 */
public final class ProtocolHelper {

	/** opDirection of a get (feature report read) and of a set. */
	public static final int OpDirection_Get = 0x100;
	/**
	 * The image writers pass this value to waitForStatusToSend for every report they send.
	 */
	public static final int OpDirection_Set = 0x200;

	/** Image data blocks when the tablet gives no report length table. */
	public static final int defaultImageBlockSize = 253;

	private ProtocolHelper()
	{
	}

	/**
	 * Whether reportId may go in opDirection while the tablet is in statusCode: ready (0) takes
	 * everything but image data blocks and their end; receiving image data (1) takes only those and
	 * a reset; capturing (2) takes the end of the capture, a reset and the pen and display settings
	 * that leave the capture running; busy (4) takes nothing. A get is refused only while busy.
	 */
	public static boolean statusCanSend(final byte statusCode, final byte reportId, final int opDirection)
	{
		// Only an exact match with OpDirection_Get counts as a read; every other value goes
		// through the set rules below.
		final boolean get = (opDirection == OpDirection_Get);
		switch (statusCode)
		{
		case 0:
			// In ready, a set of ImageDataBlock returns false, so waitForStatusToSend keeps
			// polling until the status leaves 0.
			return get || (reportId != Protocol.ReportId.ImageDataBlock && reportId != Protocol.ReportId.EndImageData);
		case 1:
			return get || reportId == Protocol.ReportId.ImageDataBlock || reportId == Protocol.ReportId.EndImageData || reportId == Protocol.ReportId.Reset;
		case 2:
			if (get)
			{
				return true;
			}
			switch (reportId)
			{
			case Protocol.ReportId.EndCapture:
			case Protocol.ReportId.Reset:
			case Protocol.ReportId.InkingMode:
			case Protocol.ReportId.ClearScreenArea:
			case Protocol.ReportId.HandwritingThicknessColor:
			case Protocol.ReportId.BackgroundColor:
			case Protocol.ReportId.HandwritingDisplayArea:
			case Protocol.ReportId.BacklightBrightness:
			case Protocol.ReportId.ScreenContrast:
			case Protocol.ReportId.PenDataOptionMode:
				return true;
			default:
				return false;
			}
		// Busy, and any code other than 0, 1 or 2, refuses every report, gets included.
		default:
			return false;
		}
	}

	/**
	 * Pauses between polls; an interrupt ends the wait as a TimeoutException whose cause is the
	 * InterruptedException.
	 */
	private static void sleep(final long sleepBetweenRetries)
		throws TimeoutException
	{
		try
		{
			Thread.sleep(sleepBetweenRetries);
		}
		catch (final InterruptedException e)
		{
			throw new TimeoutException("interrupted", e);
		}
	}

	public static Status waitForStatus(final Protocol protocol, final byte statusCode, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		// With retries 3 and 50 ms sleeps this reads at most three times and sleeps about 150 ms
		// before failing; retries of 0 or less throw at once without reading.
		for (int i = 0; i < retries; ++i)
		{
			final Status status = protocol.getStatus();
			if (status.getStatusCode() == statusCode)
			{
				return status;
			}
			sleep(sleepBetweenRetries);
		}
		throw new TimeoutException("status " + statusCode + " not reached", null);
	}

	/**
	 * Same loop as waitForStatus, but it tests statusCanSend and returns the status that let the
	 * report through.
	 */
	public static Status waitForStatusToSend(final Protocol protocol, final byte reportId, final int opDirection, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		for (int i = 0; i < retries; ++i)
		{
			final Status status = protocol.getStatus();
			if (statusCanSend(status.getStatusCode(), reportId, opDirection))
			{
				return status;
			}
			sleep(sleepBetweenRetries);
		}
		// Masking prints the id unsigned, so (byte)0xA0 shows as 160 rather than -96.
		throw new TimeoutException("report " + (reportId & 0xFF) + " cannot be sent", null);
	}

	/**
	 * True when no byte differs from 0, which also holds for an empty array.
	 */
	private static boolean isZero(final byte[] value)
	{
		for (final byte b : value)
		{
			if (b != 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * An all-zero DH prime means that the tablet has no encryption.
	 */
	public static boolean supportsEncryption(final DHprime dhPrime)
	{
		return !isZero(dhPrime.getValue());
	}

	/**
	 * Reads the DH prime from the tablet and applies the same test.
	 */
	public static boolean supportsEncryption(final Protocol protocol)
		throws STUException
	{
		return supportsEncryption(protocol.getDHprime());
	}

	/**
	 * Sends the host's key, then reads the device's key until it is no longer all zero.
	 */
	public static PublicKey setHostPublicKeyAndPollForDevicePublicKey(final Protocol protocol, final PublicKey hostPublicKey, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		// The host key is sent once; the loop only re-reads the device key.
		protocol.setHostPublicKey(hostPublicKey);
		for (int i = 0; i < retries; ++i)
		{
			final DevicePublicKey devicePublicKey = protocol.getDevicePublicKey();
			if (!isZero(devicePublicKey.getValue()))
			{
				return devicePublicKey;
			}
			sleep(sleepBetweenRetries);
		}
		throw new TimeoutException("no device public key", null);
	}

	/**
	 * Starts the generation of the session key and reads the encryption status until the
	 * encrypted key (RSAc) is ready or the command failed, for at most retries reads and timeout
	 * milliseconds.
	 */
	public static EncryptionStatus generateSymmetricKeyAndWaitForEncryptionStatus(final Protocol protocol, final int retries, final long sleepBetweenRetries, final long timeout)
		throws STUException
	{
		// The deadline starts before the command is sent, so the command's own time counts against
		// timeout.
		final long deadline = System.currentTimeMillis() + timeout;
		protocol.setEncryptionCommand(Protocol.initializeGenerateSymmetricKey());
		// Both limits apply: with retries 10, 100 ms sleeps and timeout 500, roughly six reads
		// happen before the deadline check stops the loop.
		for (int i = 0; i < retries && System.currentTimeMillis() <= deadline; ++i)
		{
			final EncryptionStatus encryptionStatus = protocol.getEncryptionStatus();
			// A nonzero last result code also returns at once, so the caller must check it to tell
			// a failure from a ready key.
			if (encryptionStatus.getStatusCodeRSAc() == 0 || encryptionStatus.getLastResultCode() != 0)
			{
				return encryptionStatus;
			}
			sleep(sleepBetweenRetries);
		}
		throw new TimeoutException("symmetric key not generated", null);
	}

	/**
	 * Sends data in blocks of at most maxImageBlockSize bytes, then commits the image.
	 */
	private static void writeImageBlocks(final Protocol protocol, final int maxImageBlockSize, final byte[] data, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		// 600 bytes in blocks of 253 go at offsets 0, 253 and 506 with lengths 253, 253 and 94;
		// empty data sends no block, only the end report.
		for (int offset = 0; offset < data.length; offset += maxImageBlockSize)
		{
			waitForStatusToSend(protocol, Protocol.ReportId.ImageDataBlock, OpDirection_Set, retries, sleepBetweenRetries);
			protocol.setImageDataBlock(data, offset, Math.min(maxImageBlockSize, data.length - offset), maxImageBlockSize);
		}
		waitForStatusToSend(protocol, Protocol.ReportId.EndImageData, OpDirection_Set, retries, sleepBetweenRetries);
		protocol.setEndImageData(EndImageDataFlag.Commit);
	}

	/**
	 * Waits until StartImageData may be sent, sends it with the mode's byte, then hands the blocks
	 * and the commit to writeImageBlocks.
	 */
	public static void writeImage(final Protocol protocol, final EncodingMode encodingMode, final int maxImageBlockSize, final byte[] data, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		waitForStatusToSend(protocol, Protocol.ReportId.StartImageData, OpDirection_Set, retries, sleepBetweenRetries);
		protocol.setStartImageData(encodingMode.getValue());
		writeImageBlocks(protocol, maxImageBlockSize, data, retries, sleepBetweenRetries);
	}

	@Deprecated
	public static void writeImage(final Protocol protocol, final int encodingMode, final byte[] data, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		waitForStatusToSend(protocol, Protocol.ReportId.StartImageData, OpDirection_Set, retries, sleepBetweenRetries);
		// The cast keeps the low 8 bits of encodingMode; blocks use defaultImageBlockSize because
		// no size is passed.
		protocol.setStartImageData((byte)encodingMode);
		writeImageBlocks(protocol, defaultImageBlockSize, data, retries, sleepBetweenRetries);
	}

	/**
	 * Like writeImage, but the start report also carries the target rectangle.
	 */
	public static void writeImageArea(final Protocol protocol, final EncodingMode encodingMode, final Rectangle rect, final int maxImageBlockSize, final byte[] data, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		waitForStatusToSend(protocol, Protocol.ReportId.StartImageDataArea, OpDirection_Set, retries, sleepBetweenRetries);
		protocol.setStartImageDataArea(encodingMode, rect);
		writeImageBlocks(protocol, maxImageBlockSize, data, retries, sleepBetweenRetries);
	}

	/**
	 * Like writeImage, but the transfer is opened with RomStartImageData from the given settings.
	 */
	public static void writeRomImage(final Protocol protocol, final RomStartImageData romStartImageData, final int maxImageBlockSize, final byte[] data, final int retries, final long sleepBetweenRetries)
		throws STUException
	{
		waitForStatusToSend(protocol, Protocol.ReportId.RomStartImageData, OpDirection_Set, retries, sleepBetweenRetries);
		protocol.setRomStartImageData(romStartImageData);
		writeImageBlocks(protocol, maxImageBlockSize, data, retries, sleepBetweenRetries);
	}

	//
	// TLS legacy packets.
	//

	private static byte[] makeLegacyPacket(final short packetId, final byte[] data)
	{
		// The packet is the header followed by the data unchanged; a 3-byte payload gives
		// PACKET_HEADER_SIZE + 3 bytes.
		final byte[] packet = new byte[TlsProtocol.PACKET_HEADER_SIZE + data.length];
		TlsProtocol.setPacketHeader(packet, packetId);
		System.arraycopy(data, 0, packet, TlsProtocol.PACKET_HEADER_SIZE, data.length);
		return packet;
	}

	public static byte[] makeLegacyGetReport(final byte reportId)
	{
		// The get payload is only the report id byte.
		return makeLegacyPacket(TlsProtocol.PacketId.Legacy_GetFeature, new byte[] { reportId });
	}

	public static byte[] makeLegacySetReport(final byte[] data)
	{
		return makeLegacyPacket(TlsProtocol.PacketId.Legacy_SetFeature, data);
	}

	public static byte[] makeLegacyWrite(final byte[] data)
	{
		return makeLegacyPacket(TlsProtocol.PacketId.Legacy_Write, data);
	}

	public static void checkReturnValueStatus(final byte[] report)
		throws SendException
	{
		// Any status other than Success throws SendException, carrying the code and a hint built
		// from the same report.
		final short returnValueStatus = TlsProtocol.decodeReport_returnValueStatus(report);
		if (returnValueStatus != TlsProtocol.ReturnValueStatus.Success)
		{
			throw new SendException(returnValueStatus, TlsProtocol.makeSendHint(report));
		}
	}

	/**
	 * The next packet on the queue, waiting at most timeout milliseconds for it.
	 */
	public static byte[] waitForReturn(final InterfaceQueue interfaceQueue, final int timeout, final SendHint sendHint)
		throws STUException
	{
		// The deadline is absolute, now plus timeout milliseconds; a null report means nothing
		// arrived by then.
		final byte[] report = interfaceQueue.wait_until_getReport(new Date(System.currentTimeMillis() + timeout));
		if (report == null)
		{
			// sendHint serves only to name the packet in this message.
			throw new TimeoutException("no reply to packet " + sendHint.getPacketId() + " within " + timeout + " ms", null);
		}
		return report;
	}
}
