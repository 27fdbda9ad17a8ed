/*
 * Checks the protocol rules that run without a tablet. ReportHandler turns raw HID reports and TLS
 * frames into typed callbacks. ProtocolHelper decides from the tablet status which reports may be
 * sent, and builds and checks TLS legacy packets. OperationMode and RomStartImageData pack their
 * settings into bytes. Each report test builds its ReportHandler through handler, which registers
 * a recording proxy, so the assertions read the decoded objects back from calls in the order they
 * were dispatched.
 */
package com.ValneVel.STU.Protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

/**
 * The rules that need no tablet: report decoding and dispatch, the status table, the TLS legacy
 * packets and the encodings of operation modes and ROM images.
 */
class ProtocolRulesTest {

	/** Records each callback as [name, argument]; onDecrypt answers through decrypt. */
	static List<Object[]> calls = new ArrayList<>();

	/**
	 * Builds a ReportHandler with one proxy handler and clears calls first, so a test that makes a
	 * second handler sees only that one's callbacks. onDecrypt is answered by the given function
	 * and is not recorded; every other callback is stored as its name and first argument and
	 * answers null.
	 */
	static ReportHandler handler(final UnaryOperator<byte[]> decrypt) {
		calls.clear();
		final IReportHandler h = (IReportHandler)Proxy.newProxyInstance(IReportHandler.class.getClassLoader(), new Class<?>[] { IReportHandler.class }, (proxy, method, args) -> {
			if(method.getName().equals("onDecrypt")) {
				// The function's result is returned to ReportHandler as the plaintext; a function
				// that returns null acts as a handler that cannot decrypt.
				return decrypt.apply((byte[])args[0]);
			}
			calls.add(new Object[] { method.getName(), args[0] });
			return null;
		});
		final ReportHandler reportHandler = new ReportHandler();
		reportHandler.addReportHandler(h);
		return reportHandler;
	}

	/**
	 * Narrows each int to a byte, so values from 0x80 to 0xFF need no casts; for example 0x91
	 * becomes the byte -111.
	 */
	static byte[] bytes(final int... v) {
		final byte[] b = new byte[v.length];
		for(int i = 0; i < v.length; ++i) {
			b[i] = (byte)v[i];
		}
		return b;
	}

	@Test
	void hidReportsAreDecodedAndACutOffReportIsReturned() {
		final ReportHandler reportHandler = handler(b -> b);
		// pen data: rdy, sw, pressure 0x123, x 0x0102, y 0x0304; pin pad event "12"; then a cut-off pen report
		final byte[] r = bytes(1, 0x91, 0x23, 1, 2, 3, 4, 0x99, 1, 7, 0x12, 0xF0, 0, 0, 0, 0, 0, 1, 0x80, 0);
		// handleReport consumes whole reports and returns the bytes it could not parse: the last
		// three bytes start a pen report that is too short, so they come back as the remainder.
		final byte[] rest = reportHandler.handleReport(r, false);
		assertArrayEquals(bytes(1, 0x80, 0), rest);
		assertEquals(2, calls.size());
		// The byte 0x91 sets bit 7 and bit 4 and leaves 1 in its low nibble, which matches the
		// asserted rdy 1, sw 1 and pressure 0x123 together with the following 0x23.
		final PenData penData = (PenData)calls.get(0)[1];
		assertEquals(1, penData.getRdy());
		assertEquals(1, penData.getSw());
		assertEquals(0x123, penData.getPressure());
		assertEquals(0x0102, penData.getX());
		assertEquals(0x0304, penData.getY());
		final EventDataPinPad pinPad = (EventDataPinPad)calls.get(1)[1];
		assertEquals(7, pinPad.getKeyInput());
		assertEquals("12", pinPad.getPIN());
		// an unknown report id stops the parse where it stands
		assertArrayEquals(bytes(0x7E, 1), reportHandler.handleReport(bytes(0x7E, 1), false));
	}

	@Test
	void tlsFramesAreDecoded() {
		final ReportHandler reportHandler = handler(b -> b);
		// Two TLS frames back to back. Each starts with a four-byte big-endian length that counts
		// the whole frame: 14 for the pen frame and 9 for the key pad frame, 23 bytes in all.
		final byte[] r = bytes(0, 0, 0, 14, 1, 4, 0, 5, 0, 10, 0, 20, 0, 0,
			0, 0, 0, 9, 1, 5, 3, 2, 8);
		// With both frames used up nothing is left, and handleReport returns null rather than an
		// empty array.
		assertNull(reportHandler.handleReport(r, true));
		assertEquals("onPenData", calls.get(0)[0]);
		assertEquals(20, ((PenData)calls.get(0)[1]).getY());
		final EventDataKeyPad keyPad = (EventDataKeyPad)calls.get(1)[1];
		assertEquals(2, keyPad.getScreenSelected());
		assertEquals(8, keyPad.getKeyNumber());
		// a frame cut short comes back whole
		assertArrayEquals(bytes(0, 0, 0, 14, 1, 4, 0), reportHandler.handleReport(bytes(0, 0, 0, 14, 1, 4, 0), true));
		// so does a frame whose size is less than its header
		final byte[] noSize = bytes(0, 0, 0, 0, 1, 4, 0, 5, 0, 10, 0, 20, 0, 0);
		// A length of 0 is shorter than the frame header, so the parser has to stop and hand the
		// bytes back; the preemptive timeout fails the test if the call never returns.
		assertArrayEquals(noSize, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> reportHandler.handleReport(noSize, true)));
	}

	@Test
	void encryptedReportsGoThroughOnDecrypt() {
		// Session id 42 in the first four bytes, then two six-byte pen records. The first has
		// pressure 0x10, x 5 and y 6; the second has x 7 and y 8.
		final byte[] plain = bytes(0, 0, 0, 42, 0x80, 0x10, 0, 5, 0, 6, 0x80, 0, 0, 7, 0, 8);
		final byte[] cipher = plain.clone();
		// XOR with 0x5A is its own inverse, so the decrypt function below restores plain exactly.
		for(int i = 0; i < cipher.length; ++i) {
			cipher[i] ^= 0x5A;
		}
		// The report is its id byte 16 followed by the 16 ciphertext bytes; the decrypt function
		// below changes the array it is given in place.
		final byte[] r = new byte[17];
		r[0] = 16;
		System.arraycopy(cipher, 0, r, 1, 16);
		ReportHandler reportHandler = handler(b -> {
			for(int i = 0; i < b.length; ++i) {
				b[i] ^= 0x5A;
			}
			return b;
		});
		assertNull(reportHandler.handleReport(r, false));
		final PenDataEncrypted penData = (PenDataEncrypted)calls.get(0)[1];
		assertEquals(42, penData.getSessionId());
		assertEquals(0x10, penData.getPenData1().getPressure());
		assertEquals(6, penData.getPenData1().getY());
		assertEquals(7, penData.getPenData2().getX());
		// a handler that cannot decrypt drops the report but consumes it
		reportHandler = handler(b -> null);
		// A null from onDecrypt produces no callback, yet handleReport still returns null, so the
		// 17 bytes are not handed back for another try.
		assertNull(reportHandler.handleReport(r, false));
		assertTrue(calls.isEmpty());
	}

	@Test
	void statusDecidesWhatMaySend() {
		// Each assertion pins one cell of statusCanSend's table. Report 38 may be set in status 1
		// but not in 0, and report 32 the other way round. Status 2 still allows 43 and 22 but not
		// 32, and status 4 refuses even a get of report 3.
		final int get = ProtocolHelper.OpDirection_Get, set = ProtocolHelper.OpDirection_Set;
		assertTrue(ProtocolHelper.statusCanSend((byte)0, (byte)32, set));
		assertFalse(ProtocolHelper.statusCanSend((byte)0, (byte)38, set));
		assertTrue(ProtocolHelper.statusCanSend((byte)1, (byte)38, set));
		assertFalse(ProtocolHelper.statusCanSend((byte)1, (byte)32, set));
		assertTrue(ProtocolHelper.statusCanSend((byte)1, (byte)13, get));
		assertFalse(ProtocolHelper.statusCanSend((byte)2, (byte)32, set));
		assertTrue(ProtocolHelper.statusCanSend((byte)2, (byte)43, set));
		assertTrue(ProtocolHelper.statusCanSend((byte)2, (byte)22, set));
		assertFalse(ProtocolHelper.statusCanSend((byte)4, (byte)3, get));
	}

	@Test
	void legacyPacketsAndTheirReturnStatus() throws Exception {
		// Every legacy packet is a four-byte big-endian total length, two bytes that differ by
		// kind (1,2 for get, 1,3 for set, 1,6 for write), then the payload. A get with one report
		// id is 7 bytes; a set with three payload bytes is 9.
		assertArrayEquals(bytes(0, 0, 0, 7, 1, 2, 0x2B), ProtocolHelper.makeLegacyGetReport((byte)0x2B));
		assertArrayEquals(bytes(0, 0, 0, 9, 1, 3, 0x2B, 0, 5), ProtocolHelper.makeLegacySetReport(bytes(0x2B, 0, 5)));
		assertArrayEquals(bytes(0, 0, 0, 7, 1, 6, 0x26), ProtocolHelper.makeLegacyWrite(bytes(0x26)));
		// Status bytes 0,0 pass silently; 0x80,0x01 in the same place throw a SendException
		// carrying Error_Busy and a hint for the ReturnValue packet.
		ProtocolHelper.checkReturnValueStatus(bytes(0, 0, 0, 8, 0, 0x80, 0, 0));
		final SendException e = assertThrows(SendException.class, () -> ProtocolHelper.checkReturnValueStatus(bytes(0, 0, 0, 8, 0, 0x80, 0x80, 1)));
		assertEquals(TlsProtocol.ReturnValueStatus.Error_Busy, e.getReturnValueStatus());
		assertEquals(TlsProtocol.PacketId.ReturnValue, e.getSendHint().getPacketId());
		// decodeReport fills the given ReturnValue_Pending in place: status bytes 0x40,0x01 read
		// as Pending, and the next two bytes give the counter 7.
		final TlsProtocol.ReturnValue_Pending pending = new TlsProtocol.ReturnValue_Pending(new TlsProtocol.ReturnValue(0, (short)0, (short)0), (short)0, (byte)0);
		TlsProtocol.decodeReport(bytes(0, 0, 0, 11, 0, 0x80, 0x40, 1, 0, 7, 3), pending);
		assertEquals(TlsProtocol.ReturnValueStatus.Pending, pending.getReturnValueStatus());
		assertEquals(7, pending.getCounter());
	}

	@Test
	void operationModesAndRomImagesEncode() {
		// The slide show packs its image numbers two per byte, high nibble first, keeping only the
		// low four bits, so 3, 7 and 0x12 give 0x37 0x20. The interval 1000 ends the data as 3,
		// 0xE8.
		final OperationMode slideShow = OperationMode.initializeSlideShow(new OperationMode_SlideShow((byte)1, (byte)3, bytes(3, 7, 0x12), 1000));
		assertEquals(2, slideShow.getOperationModeType());
		assertArrayEquals(bytes(1, 3, 0x37, 0x20, 0, 0, 0, 0, 0, 3, 0xE8), slideShow.getData());
		// Pin pad data holds its seven settings in order and is padded with zeros to the same 11
		// bytes as the slide show.
		final OperationMode pinPad = OperationMode.initializePinPad(new OperationMode_PinPad((byte)1, (byte)0, (byte)4, (byte)8, (byte)1, (byte)2, (byte)3));
		assertArrayEquals(bytes(1, 0, 4, 8, 1, 2, 3, 0, 0, 0, 0), pinPad.getData());
		// Construction from raw bytes keeps everything after the first two bytes as the data;
		// input with nothing after those two is refused.
		final byte[] raw = bytes(0x93, 4, 1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0);
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0), new OperationMode(raw).getData());
		assertThrows(IllegalArgumentException.class, () -> new OperationMode(bytes(0x93, 4)));
		// The nine key flags become a big-endian bit mask with flag 0 as the lowest bit, so flags
		// 0, 7 and 8 give 0x01 0x81 after the leading 5. A signature image given only two flags is
		// refused.
		final RomStartImageData keyPad = RomStartImageData.initializeKeyPad(EncodingMode.Raw16bit, true, (byte)2, (byte)5,
			new boolean[] { true, false, false, false, false, false, false, true, true });
		assertArrayEquals(bytes(5, 1, 0x81), keyPad.getData());
		assertEquals(3, keyPad.getOperationModeType());
		assertThrows(IllegalArgumentException.class, () -> RomStartImageData.initializeSignature(EncodingMode.Raw1bit, false, (byte)0, new boolean[2]));
	}
}
