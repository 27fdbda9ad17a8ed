/*
 * Splits a buffer of raw device reports into single reports, decodes each through Protocol and
 * passes the result to every registered IReportHandler, in the order they were added. Each handler
 * walks the whole buffer from offset 0. With TLS decoding, frames carry a TlsProtocol header
 * giving their size and packet id; without it, each report is one id byte followed by a fixed
 * number of payload bytes. Encrypted reports first go through the handler's onDecrypt. Exceptions
 * from decoders and callbacks are swallowed, and the bytes where the last handler stopped are
 * handed back to the caller.
 */
package com.ValneVel.STU.Protocol;

import java.util.ArrayList;
import java.util.List;

public final class ReportHandler {

	/**
	 * Handlers in the order added; a handler added twice sits in the list twice and so sees every
	 * report twice, while remove takes out only its first entry.
	 */
	private final List<IReportHandler> handlers = new ArrayList<IReportHandler>();

	// ===========================================================================

	public final void addReportHandler(final IReportHandler handler) {
		this.handlers.add(handler);
	}

	// ===========================================================================

	public final void removeReportHandler(final IReportHandler handler) {
		this.handlers.remove(handler);
	}

	// ===========================================================================

	private static final byte[] copy(final byte[] src, final int offset, final int length) {
		// Copies length bytes from offset into a new array; a range past the end of src makes
		// System.arraycopy throw IndexOutOfBoundsException.
		final byte[] dst = new byte[length];
		System.arraycopy(src, offset, dst, 0, length);
		return dst;
	}

	// ===========================================================================

	/**
	 * The handler decrypts a separate copy of the first 16 bytes of the length bytes at offset. Only
	 * a 16-byte result replaces them; null, any other length or a decrypt that throws gives null,
	 * so the report is dropped, but its bytes are still consumed.
	 */
	private static final byte[] decrypt(final IReportHandler handler, final byte[] r, final int offset, final int length) {
		// Working on a copy leaves r untouched, so each handler decrypts the original bytes
		// itself.
		final byte[] newReport = copy(r, offset, length);
		final byte[] decrypted;
		try {
			decrypted = handler.onDecrypt(copy(newReport, 0, 16));
		} catch (final Throwable t) { return null; }
		if (decrypted == null || decrypted.length != 16) {
			return null;
		}
		// For a 20-byte report only bytes 0 to 15 are replaced; bytes 16 to 19 stay as received.
		System.arraycopy(decrypted, 0, newReport, 0, 16);
		return newReport;
	}

	// ===========================================================================

	private static class DecodeTlsResult {
		/**
		 * True only when a whole frame with a known packet id was consumed; offset then points
		 * just past it, otherwise it is the offset passed in.
		 */
		public boolean success;
		public int offset;
		public DecodeTlsResult(final int offset) {
			this.success = false;
			this.offset = offset;
		}
	}

	private DecodeTlsResult decodeTls(final IReportHandler handler, final byte[] report, final int offset) {
		final DecodeTlsResult retVal = new DecodeTlsResult(offset);

		final int r = report.length - offset;
		if (r >= TlsProtocol.PACKET_HEADER_SIZE) {
			final byte[] header = copy(report, offset, TlsProtocol.PACKET_HEADER_SIZE);
			// The size counts the header too, since the next frame starts at offset + size.
			final int size = TlsProtocol.decodeReport_size(header);
			// A frame cut short, or one whose size is less than its header, is left in place, so
			// it comes back in the returned remainder.
			if (size >= TlsProtocol.PACKET_HEADER_SIZE && r >= size) {
				final short packetId = TlsProtocol.decodeReport_packetId(header);
				// Any other packet id leaves success false, which ends this handler's pass at this
				// frame.
				switch (packetId) {
				case TlsProtocol.PacketId.Legacy_PenData:
					try {
						handler.onPenData(Protocol.decodePenData(report, offset + TlsProtocol.PACKET_HEADER_SIZE));
					} catch (final Throwable t) {}
					// The frame counts as consumed even when decoding or the callback threw.
					retVal.success = true;
					retVal.offset = offset + size;
					break;
				case TlsProtocol.PacketId.Legacy_EventData:
					try {
						// The first payload byte selects the event kind; other values are consumed
						// with no callback.
						switch (report[offset + TlsProtocol.PACKET_HEADER_SIZE]) {
						case 1:
							handler.onEventDataPinPad(Protocol.decodeEventDataPinPad(report, offset + TlsProtocol.PACKET_HEADER_SIZE));
							break;
						case 3:
							handler.onEventDataKeyPad(Protocol.decodeEventDataKeyPad(report, offset + TlsProtocol.PACKET_HEADER_SIZE));
							break;
						case 4:
							handler.onEventDataSignature(Protocol.decodeEventDataSignature(report, offset + TlsProtocol.PACKET_HEADER_SIZE));
							break;
						}
					} catch (final Throwable t) {}
					retVal.success = true;
					retVal.offset = offset + size;
					break;
				}
			}
		}

		return retVal;
	}
	
	// ===========================================================================

	// Returns the unprocessed remainder, or null if everything was processed.
	public final byte[] handleReport(final byte[] r, final boolean tlsDecode) {
		// o lives outside the handler loop so that afterwards it holds where the last handler
		// stopped, and the remainder is built from that alone. With no handlers o stays 0, so the
		// whole buffer comes back, or null if it is empty.
		int d, o = 0;
		// Every handler restarts at offset 0, so each one is offered all reports in the buffer.
		nextHandler: for (final IReportHandler handler : this.handlers) {
			for (o = 0; o < r.length; ) {

				// Attempt TLS decoding:
				if (tlsDecode) {
					final DecodeTlsResult decoded = decodeTls(handler, r, o);
					if (decoded.success) {
						o = decoded.offset;
						continue;
					}
					// An unknown or incomplete frame ends this handler's pass, with o left at that
					// frame's start.
					break;
				}

				// decode HID reports (each is a report id byte followed by d bytes);
				// an incomplete or unknown report ends processing for this handler:
				switch (r[o]) {
				case 1: // pen data
					// d is the payload size after the id byte, so d < r.length - o means all d + 1
					// bytes are present: with 7 bytes left a 6-byte pen report fits and o moves on
					// by 7; with 6 left it does not.
					if ((d = 6) < r.length - o) {
						try {
							handler.onPenData(Protocol.decodePenData(r, o + 1));
						} catch (final Throwable t) {}
						o += d + 1;
					} else {
						// The incomplete report stays unconsumed, with o still on its id byte.
						continue nextHandler;
					}
					continue;
				case -103: { // event data
					if ((d = 9) < r.length - o) {
						try {
							// The byte after the id selects the event kind, and the decoder also
							// starts at that byte.
							switch (r[o + 1]) {
							case 1:
								handler.onEventDataPinPad(Protocol.decodeEventDataPinPad(r, o + 1));
								break;
							case 3:
								handler.onEventDataKeyPad(Protocol.decodeEventDataKeyPad(r, o + 1));
								break;
							case 4:
								handler.onEventDataSignature(Protocol.decodeEventDataSignature(r, o + 1));
								break;
							}
						} catch (final Throwable t) {}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					continue;
				}
				case 48: // pen data option
					if ((d = 8) < r.length - o) {
						try {
							handler.onPenDataOption(Protocol.decodePenDataOption(r, o + 1));
						} catch (final Throwable t) {}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					continue;
				case 16: // pen data encrypted
					if ((d = 16) < r.length - o) {
						final byte[] newReport = decrypt(handler, r, o + 1, 16);
						if (newReport != null) {
							try {
								handler.onPenDataEncrypted(Protocol.decodePenDataEncrypted(newReport, 0));
							} catch (final Throwable t) {}
						}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					break;
				case 49: // pen data encrypted option; only the first 16 bytes are encrypted
					if ((d = 20) < r.length - o) {
						final byte[] newReport = decrypt(handler, r, o + 1, 20);
						if (newReport != null) {
							try {
								handler.onPenDataEncryptedOption(Protocol.decodePenDataEncryptedOption(newReport, 0));
							} catch (final Throwable t) {}
						}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					break;
				case -102: // event data encrypted
					if ((d = 16) < r.length - o) {
						final byte[] newReport = decrypt(handler, r, o + 1, 16);
						if (newReport != null) {
							try {
								// The event kind is read from byte 6 of the decrypted payload, so
								// it is only known after decryption.
								switch (newReport[6]) {
								case 4:
									handler.onEventDataSignatureEncrypted(Protocol.decodeEventDataSignatureEncrypted(newReport, 0));
									break;
								case 1:
									handler.onEventDataPinPadEncrypted(Protocol.decodeEventDataPinPadEncrypted(newReport, 0));
									break;
								case 3:
									handler.onEventDataKeyPadEncrypted(Protocol.decodeEventDataKeyPadEncrypted(newReport, 0));
									break;
								}
							} catch (final Throwable t) {}
						}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					break;
				case Protocol.ReportId.EncryptionStatus:
					if ((d = 16) < r.length - o) {
						try {
							handler.onEncryptionStatus(Protocol.decodeEncryptionStatus(r, o + 1));
						} catch (final Throwable t) {}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					break;
				case Protocol.ReportId.DevicePublicKey:
					if ((d = 16) < r.length - o) {
						try {
							handler.onDevicePublicKey(Protocol.decodeDevicePublicKey(r, o + 1));
						} catch (final Throwable t) {}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					break;
				case 52: // pen data time count sequence
					if ((d = 10) < r.length - o) {
						try {
							handler.onPenDataTimeCountSequence(Protocol.decodePenDataTimeCountSequence(r, o + 1));
						} catch (final Throwable t) {}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					break;
				case 51: // pen data time count sequence encrypted
					if ((d = 16) < r.length - o) {
						final byte[] newReport = decrypt(handler, r, o + 1, 16);
						if (newReport != null) {
							try {
								handler.onPenDataTimeCountSequenceEncrypted(Protocol.decodePenDataTimeCountSequenceEncrypted(newReport, 0));
							} catch (final Throwable t) {}
						}
						o += d + 1;
					} else {
						continue nextHandler;
					}
					break;
				default:
					continue nextHandler;
				}
			}
		}

		// Return the unprocessed data (or null):
		final byte[] ret;
		// e.g. a 10-byte buffer holding one 7-byte pen report and 3 further bytes that form no
		// complete known report leaves o at 7, and those 3 bytes are returned.
		if (o != r.length) {
			ret = copy(r, o, r.length - o);
		} else {
			ret = null;
		}
		return ret;
	}

}
