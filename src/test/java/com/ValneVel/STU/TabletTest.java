/*
 * Drives Tablet's everyday commands against one simulated v1 tablet process, shared by all tests,
 * started once before the class and closed after it. Every test gets a new Tablet whose encryption
 * handler is a recording proxy. The tablet is connected over USB before each test and disconnected
 * after, so each test begins connected with an empty callback queue. Most tests set a value and
 * read it back; the rest watch the simulator's printed lines or the recorded callbacks. Tests that
 * leave an image transfer pending call endImageData or reset before they finish.
 */
package com.ValneVel.STU;

import static org.junit.jupiter.api.Assertions.*;

import com.ValneVel.STU.Protocol.*;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plain jobs through Tablet, the native stand-in and a simulated v1 tablet over USB.
 */
class TabletTest {
	static SimulatedTablet device;
	final SimulatedTablet.Received received = new SimulatedTablet.Received();
	/**
	 * JUnit makes a new instance per test, so tablet and received are fresh each time; tablet's
	 * encryption callbacks land in received.calls.
	 */
	final Tablet tablet = new Tablet(received.handler(Tablet.IEncryptionHandler.class));

	@BeforeAll
	static void start() throws Exception {
		device = new SimulatedTablet("v1", "v1");
	}

	@AfterAll
	static void stop() throws Exception {
		device.close();
	}

	@BeforeEach
	void connect() {
		assertEquals(0, tablet.usbConnect(device.usbDevice(), true));
		// Callbacks raised while connecting are dropped, so each test sees only its own.
		received.calls.clear();
	}

	@AfterEach
	void disconnect() {
		tablet.disconnect();
	}

	static String md5(final byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	@Test
	void connectsOverUsb() {
		assertTrue(tablet.isConnected());
		// The vendor id is read from a fresh device-list entry for the simulator.
		assertEquals(0x1A2B, device.usbDevice().getIdVendor());
		tablet.disconnect();
		assertFalse(tablet.isConnected());
	}

	@Test
	void connectsOverSerialAndAFailedConnectReturnsItsCode() throws Exception {
		// Serial connect works on the same socket path with or without an explicit baud rate, and
		// connecting again while already connected still returns 0.
		assertEquals(0, tablet.serialConnect(device.socket, 9600, false));
		assertEquals("SIM-V1", tablet.getInformation().getModelName());
		assertEquals(0, tablet.serialConnect(device.socket, true));
		assertTrue(tablet.isConnected());
		// A path with no socket behind it gives a nonzero code and leaves the tablet disconnected.
		assertNotEquals(0, tablet.serialConnect(device.socket + ".none", 115200, false));
		assertFalse(tablet.isConnected());
	}

	@Test
	void readsIdentityAndStatus() throws Exception {
		assertEquals(0, tablet.getStatus().getStatusCode());
		assertEquals(1, tablet.getInformation().getFirmwareMajorVersion());
		assertEquals(800, tablet.getCapability().getScreenWidth());
		assertEquals(0x00A1, tablet.getHidInformation().getIdProduct());
		assertEquals(0x00A1, tablet.getProductId());
		assertEquals("UID2-v1", tablet.getUid2());
		assertEquals("SN00000000001", tablet.getEserial());
		// Indexed by report id; report 38 is declared with 256 bytes.
		assertEquals(256, tablet.getReportCountLengths()[38]);
		assertTrue(tablet.isSupported((byte)0x93));
		assertFalse(tablet.isSupported((byte)80));
		// On this model the encryption status query throws NotSupportedException.
		assertThrows(NotSupportedException.class, () -> tablet.getEncryptionStatus());
	}

	@Test
	void setsUid() throws Exception {
		// 0x81020304 has its top bit set and so is negative as an int; the round trip shows the
		// value comes back unchanged.
		tablet.setUid(0x81020304);
		assertEquals(0x81020304, tablet.getUid());
	}

	@Test
	void setsInk() throws Exception {
		tablet.setInkingMode(InkingMode.Off);
		assertEquals(InkingMode.Off.getValue(), tablet.getInkingMode());
		// The second value comes back as the off pressure mark.
		tablet.setInkThreshold(new InkThreshold((short)30, (short)20));
		assertEquals(20, tablet.getInkThreshold().getOffPressureMark());
		tablet.setHandwritingThicknessColor(new HandwritingThicknessColor((short)0xF800, (byte)3));
		// 0xF800 does not fit a positive short, so it is compared as the same cast short.
		assertEquals((short)0xF800, tablet.getHandwritingThicknessColor().getPenColor());
		assertEquals(3, tablet.getHandwritingThicknessColor().getPenThickness());
		tablet.setHandwritingDisplayArea(new Rectangle((short)10, (short)20, (short)300, (short)200));
		assertEquals(300, tablet.getHandwritingDisplayArea().getLowerRightXpixel());
	}

	@Test
	void setsDisplay() throws Exception {
		tablet.setBackgroundColor(0x07E0);
		assertEquals(0x07E0, tablet.getBackgroundColor());
		tablet.setBacklightBrightness(2);
		assertEquals(2, tablet.getBacklightBrightness());
		tablet.setScreenContrast(5);
		assertEquals(5, tablet.getScreenContrast());
		tablet.setRenderingMode(RenderingMode.Smooth);
		assertEquals(RenderingMode.Smooth.getValue(), tablet.getRenderingMode());
		tablet.setBootScreen(BootScreenFlag.User);
		assertEquals(BootScreenFlag.User.getValue(), tablet.getBootScreen());
		tablet.setDefaultMode(DefaultMode.Signature);
		assertEquals(DefaultMode.Signature.getValue(), tablet.getDefaultMode());
	}

	@Test
	void setsPenDataReporting() throws Exception {
		tablet.setPenDataOptionMode(PenDataOptionMode.SequenceNumber);
		assertEquals(PenDataOptionMode.SequenceNumber.getValue(), tablet.getPenDataOptionMode());
		tablet.setPenDataOptionMode(PenDataOptionMode.None);
		tablet.setReportRate(150);
		assertEquals(150, tablet.getReportRate());
	}

	@Test
	void clearsTheScreen() throws Exception {
		tablet.setClearScreen();
		device.printed("screen cleared");
		tablet.setClearScreenArea(new Rectangle((short)1, (short)2, (short)3, (short)4));
		// The simulator prints each rectangle coordinate as four hex digits, so 1, 2, 3, 4 read
		// 0001000200030004.
		assertTrue(device.printed("screen area cleared").endsWith("0001000200030004"));
	}

	@Test
	void writesImages() throws Exception {
		// A patterned 600-byte image where i * 7 wraps when cast to byte; the MD5 the simulator
		// prints shows every byte arrived in order.
		final byte[] image = new byte[600];
		for(int i = 0; i < image.length; ++i) {
			image[i] = (byte)(i * 7);
		}
		tablet.writeImage(EncodingMode.Raw16bit, image);
		assertTrue(device.printed("image:").endsWith("600 bytes, md5 " + md5(image)));
		final Rectangle area = new Rectangle((short)0, (short)0, (short)99, (short)9);
		tablet.writeImageArea(EncodingMode.Raw1bit, area, new byte[130]);
		assertTrue(device.printed("image:").endsWith("130 bytes, md5 " + md5(new byte[130])));
		// Writing to an area makes it the current image area, whose lower-right y reads back as 9.
		assertEquals(9, tablet.getCurrentImageArea().getLowerRightYpixel());
		// The overload taking the encoding's raw value sends the same way.
		tablet.writeImage(EncodingMode.Raw1bit.getValue(), new byte[] { 1, 2, 3 });
		assertTrue(device.printed("image:").endsWith("3 bytes, md5 " + md5(new byte[] { 1, 2, 3 })));
		// Starting image data through the raw protocol with nothing to follow leaves status 1,
		// until endImageData abandons the transfer and status returns to 0.
		tablet.getProtocol().setStartImageData(EncodingMode.Raw1bit.getValue());
		assertEquals(1, tablet.getStatus().getStatusCode());
		tablet.endImageData();
		device.printed("image abandoned");
		assertEquals(0, tablet.getStatus().getStatusCode());
	}

	@Test
	void deliversPenDataInTheSelectedFormat() throws Exception {
		final SimulatedTablet.Received pen = new SimulatedTablet.Received();
		// A second Received keeps pen callbacks apart from the encryption callbacks in received.
		final ITabletHandler handler = pen.handler(ITabletHandler.class);
		tablet.addTabletHandler(handler);
		device.type("pen 100 200 300");
		final PenData penData = pen.next("onPenData");
		assertEquals(200, penData.getY());
		assertEquals(300, penData.getPressure());
		// The option mode changes the report format and so the callback: SequenceNumber gives
		// onPenDataOption, and TimeCountSequence gives onPenDataTimeCountSequence.
		tablet.setPenDataOptionMode(PenDataOptionMode.SequenceNumber);
		device.type("pen 1 2 0");
		assertEquals(0, pen.<PenDataOption>next("onPenDataOption").getSw());
		tablet.setPenDataOptionMode(PenDataOptionMode.TimeCountSequence);
		device.type("pen 5 6 7");
		assertEquals(5, pen.<PenDataTimeCountSequence>next("onPenDataTimeCountSequence").getX());
		tablet.setPenDataOptionMode(PenDataOptionMode.None);
		// An unknown report id reaches onUnhandledReportData with its bytes unchanged.
		device.type("raw 7E01");
		assertArrayEquals(new byte[] { 0x7E, 1 }, pen.next("onUnhandledReportData"));
		// encrypted pen data and events outside a capture cannot be decrypted, so they are dropped
		device.type("raw 10" + "04".repeat(16) + "31" + "04".repeat(20) + "9A" + "04".repeat(16) + "33" + "04".repeat(16) + "7E01");
		assertArrayEquals(new byte[] { 0x7E, 1 }, pen.next("onUnhandledReportData"));
		tablet.removeTabletHandler(handler);
		// After removal, a pen report the simulator confirms sending yields no callback within 300
		// milliseconds.
		device.type("pen 1 1 1");
		device.printed("sent pen");
		assertNull(pen.calls.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
	}

	@Test
	void aTabletThatGoesAwayFailsTheRead() throws Exception {
		// A second simulator, so closing it leaves the shared one running.
		try(SimulatedTablet gone = new SimulatedTablet("gone", "v1")) {
			final SimulatedTablet.Received pen = new SimulatedTablet.Received();
			final Tablet other = new Tablet();
			assertEquals(0, other.serialConnect(gone.socket, true));
			other.addTabletHandler(pen.handler(ITabletHandler.class));
			// Closing the simulator under an open connection makes the tablet report
			// onGetReportException to its handler.
			gone.close();
			assertNotNull(pen.<STUException>next("onGetReportException"));
			other.disconnect();
		}
	}

	@Test
	void switchesOperationModesAndDeliversTheirEvents() throws Exception {
		tablet.addTabletHandler(received.handler(ITabletHandler.class));
		// In pin pad mode a key line from the simulator arrives as onEventDataPinPad; each later
		// mode switch changes which event callback a key line produces.
		tablet.setOperationMode(OperationMode.initializePinPad(new OperationMode_PinPad((byte)1, (byte)0, (byte)4, (byte)6, (byte)1, (byte)2, (byte)3)));
		assertEquals(1, tablet.getOperationMode().getOperationModeType());
		device.type("key 1 1234");
		assertEquals("1234", received.<EventDataPinPad>next("onEventDataPinPad").getPIN());
		tablet.setOperationMode(OperationMode.initializeKeyPad(new OperationMode_KeyPad((byte)2, (byte)0)));
		device.type("key 5");
		final EventDataKeyPad keyPad = received.next("onEventDataKeyPad");
		// Screen 2 is the value the key pad mode was set with.
		assertEquals(2, keyPad.getScreenSelected());
		assertEquals(5, keyPad.getKeyNumber());
		tablet.setOperationMode(OperationMode.initializeSignature(new OperationMode_Signature((byte)1, new byte[] { 1, 2, 3 }, (byte)0, (byte)0)));
		device.type("key 2");
		assertEquals(2, received.<EventDataSignature>next("onEventDataSignature").getKeyValue());
		final OperationMode slideShow = OperationMode.initializeSlideShow(new OperationMode_SlideShow((byte)0, (byte)2, new byte[] { 1, 2 }, 500));
		tablet.setOperationMode(slideShow);
		// The slide show data read back equals what was sent, byte for byte.
		assertArrayEquals(slideShow.getData(), tablet.getOperationMode().getData());
		tablet.setOperationMode(OperationMode.initializeNormal());
		assertEquals(0, tablet.getOperationMode().getOperationModeType());
	}

	@Test
	void keepsRomImages() throws Exception {
		final byte[] image = new byte[700];
		image[5] = 9;
		// The ROM image is stored whole: the hash read back after setRomImageHash is the MD5 of
		// all 700 bytes.
		tablet.writeRomImage(RomStartImageData.initializeSignature(EncodingMode.Raw16bit, true, (byte)1, new boolean[] { true, true, false }), image);
		tablet.setRomImageHash((byte)4, true, (byte)1);
		final RomImageHash hash = tablet.getRomImageHash();
		assertEquals(0, hash.getResult());
		assertEquals(md5(image), HexFormat.of().formatHex(hash.getHash()));
		tablet.setRomImageDisplay((byte)4, true, (byte)1);
		// Displaying a stored ROM image sets the current image area, here with lower-right y 479.
		assertEquals(479, tablet.getCurrentImageArea().getLowerRightYpixel());
		tablet.setRomImageDelete((byte)4, true, (byte)1);
		tablet.setRomImageHash((byte)4, true, (byte)1);
		// After deletion the hash request reports a nonzero result, and displaying the image is
		// refused with ErrorCodeException.
		assertNotEquals(0, tablet.getRomImageHash().getResult());
		assertThrows(ErrorCodeException.class, () -> tablet.setRomImageDisplay((byte)4, true, (byte)1));
	}

	@Test
	void resets() throws Exception {
		tablet.getProtocol().setStartImageData(EncodingMode.Raw1bit.getValue());
		tablet.reset();
		assertEquals(0, tablet.getStatus().getStatusCode());
	}

	@Test
	void aCommandThroughTheRawProtocolDropsTheKeys() throws Exception {
		final Protocol protocol = tablet.getProtocol();
		// A get through the raw Protocol leaves the encryption handler alone, but a set makes it
		// receive clearKeys; Tablet's own getInkingMode then reads the value the raw set wrote.
		protocol.getInkingMode();
		assertTrue(received.calls.isEmpty());
		protocol.setInkingMode(InkingMode.On);
		assertEquals("clearKeys", received.calls.take()[0]);
		assertEquals(InkingMode.On.getValue(), tablet.getInkingMode());
	}

	@Test
	void refusedCommandsAndWaitsThatRunOut() throws Exception {
		tablet.getProtocol().setStartImageData(EncodingMode.Raw1bit.getValue());
		// While image data is pending, a set is refused, and waiting for status 0 gives up with
		// TimeoutException.
		assertThrows(ErrorCodeException.class, () -> tablet.setInkingMode(InkingMode.On));
		assertThrows(TimeoutException.class, () -> ProtocolHelper.waitForStatus(tablet.getProtocol(), (byte)0, 3, 10));
		// reset returns the shared simulator to status 0 before the connection is dropped; after
		// disconnect every command throws NotConnectedException.
		tablet.reset();
		tablet.disconnect();
		assertThrows(NotConnectedException.class, () -> tablet.getInformation());
	}
}
