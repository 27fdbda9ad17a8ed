/*
 * Exercises the TLS path against its own simulated v1 tablet process, found through the
 * TlsDevice_libusb list by its socket path. One test runs ordinary Tablet commands and pen and key
 * events over TLS packets. The others open a TlsInterface directly and drive TlsProtocol's
 * certificate commands, TlsProtocolOOB's out-of-band commands, and the answers to refused or
 * cancelled packets. Long certificate commands hand back an InterfaceQueue that yields first a
 * pending status and later the final result, each read with ProtocolHelper.waitForReturn.
 */
package com.ValneVel.STU;

import static org.junit.jupiter.api.Assertions.*;

import com.ValneVel.STU.Protocol.*;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TLS jobs: Tablet over TLS packets, TlsProtocol's certificate commands and TlsProtocolOOB,
 * against a simulated tablet listed as a TlsDevice_libusb.
 */
class TlsTest {
	static SimulatedTablet device;

	@BeforeAll
	static void start() throws Exception {
		device = new SimulatedTablet("tls", "v1");
	}

	@AfterAll
	static void stop() throws Exception {
		device.close();
	}

	static TlsDevice_libusb tlsDevice() {
		// Lists the TLS devices on each call and keeps the one whose file name is this simulator's
		// socket path; fail throws if there is none.
		for(final TlsDevice_libusb tlsDevice : TlsDevice_libusb.getTlsDevices()) {
			if(tlsDevice.getFileName().equals(device.socket)) {
				return tlsDevice;
			}
		}
		return fail("no TLS device");
	}

	/** A self-signed certificate that keytool makes for the test. */
	static X509Certificate certificate() throws Exception {
		final File store = new File("target/tls-test.p12");
		// Deleted first because keytool -genkeypair refuses an alias that already exists in the
		// store.
		store.delete();
		final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t", "-keyalg", "RSA",
			"-dname", "CN=tablet test", "-validity", "2", "-keystore", store.getPath(), "-storepass", "secret1", "-storetype", "PKCS12", "-noprompt").inheritIO().start();
		// A nonzero exit means no key pair was made, so the test stops here.
		assertEquals(0, keytool.waitFor());
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, "secret1".toCharArray());
		}
		return (X509Certificate)keyStore.getCertificate("t");
	}

	@Test
	void runsTheTabletJobsOverTls() throws Exception {
		final Tablet tablet = new Tablet();
		// The same Tablet calls as over USB work once tlsConnect returns 0.
		assertEquals(0, tablet.tlsConnect(tlsDevice()));
		assertEquals("SIM-V1", tablet.getInformation().getModelName());
		assertEquals(0x00A1, tablet.getProductId());
		tablet.setBacklightBrightness(1);
		assertEquals(1, tablet.getBacklightBrightness());
		tablet.writeImage(EncodingMode.Raw1bit, new byte[300]);
		// The byte count at the start of the line shows the whole 300-byte image arrived.
		assertTrue(device.printed("image:").startsWith("image: 300 bytes"));
		final SimulatedTablet.Received received = new SimulatedTablet.Received();
		tablet.addTabletHandler(received.handler(ITabletHandler.class));
		device.type("pen 12 34 56");
		assertEquals(34, received.<PenData>next("onPenData").getY());
		tablet.setOperationMode(OperationMode.initializeKeyPad(new OperationMode_KeyPad((byte)1, (byte)0)));
		device.type("key 6");
		assertEquals(6, received.<EventDataKeyPad>next("onEventDataKeyPad").getKeyNumber());
		tablet.setOperationMode(OperationMode.initializeNormal());
		tablet.disconnect();
	}

	@Test
	void managesCertificates() throws Exception {
		final TlsInterface intf = new TlsInterface();
		assertEquals(0, intf.connect(tlsDevice(), InterfaceTLS.ConnectOption.SSL));
		final TlsProtocol protocol = new TlsProtocol(intf);
		// Asked for version 2, the tablet answers with active level 1.
		assertEquals(1, protocol.sendProtocolVersion((short)2).getActiveLevel());
		InterfaceQueue queue = protocol.sendGenerateCSR((short)0, "DE", "", "", "Tablet Test", "", "tablet-7", "", "");
		// The first answer on the queue is Pending_CSR; the CSR itself follows within five seconds
		// and contains the seventh argument, tablet-7.
		assertEquals(TlsProtocol.ReturnValueStatus.Pending_CSR, TlsProtocol.decodeReport_returnValueStatus(ProtocolHelper.waitForReturn(queue, 2000, null)));
		final TlsProtocol.ReturnValue_GenerateCSR csr = TlsProtocol.decodeReport_ReturnValue_GenerateCSR(ProtocolHelper.waitForReturn(queue, 5000, null));
		assertEquals(TlsProtocol.ReturnValueStatus.CSR, csr.getReturnValueStatus());
		assertTrue(new String(csr.getCSR(), "ISO-8859-1").contains("tablet-7"));
		// A second request is left pending and then cancelled, and the cancel itself is answered
		// Success.
		queue = protocol.sendGenerateCSR((short)0, "DE", "", "", "", "", "x", "", "");
		ProtocolHelper.waitForReturn(queue, 2000, null);
		assertEquals(TlsProtocol.ReturnValueStatus.Success, protocol.sendGenerateCSR_Cancel().getReturnValueStatus());
		final X509Certificate certificate = certificate();
		// There is no peer certificate until one is imported with mutual authentication;
		// afterwards the interface reports exactly that certificate and the tablet returns its DER
		// encoding.
		assertNull(intf.getPeerCertificate());
		assertEquals(TlsProtocol.ReturnValueStatus.Success, protocol.sendImportCertificate(TlsProtocol.ClientAuthentication.Mutual, certificate.getEncoded()).getReturnValueStatus());
		assertEquals(certificate, intf.getPeerCertificate());
		assertArrayEquals(certificate.getEncoded(), protocol.sendCurrentCertificate().getCertificateDER());
		// Updating the CRL answers on its queue as CSR generation does: Pending_CRL first, then
		// Success.
		queue = protocol.sendUpdateCRL(new byte[] { 0x30, 0 });
		assertEquals(TlsProtocol.ReturnValueStatus.Pending_CRL, TlsProtocol.decodeReport_returnValueStatus(ProtocolHelper.waitForReturn(queue, 2000, null)));
		assertEquals(TlsProtocol.ReturnValueStatus.Success, TlsProtocol.decodeReport_returnValueStatus(ProtocolHelper.waitForReturn(queue, 2000, null)));
		assertEquals(TlsProtocol.ReturnValueStatus.Success, protocol.sendDeleteCRL().getReturnValueStatus());
		assertEquals(TlsProtocol.ReturnValueStatus.Success, protocol.sendDestroyCertificate().getReturnValueStatus());
		// Destroying the certificate also clears the interface's peer certificate.
		assertNull(intf.getPeerCertificate());
		intf.disconnect();
	}

	@Test
	void speaksOutOfBand() throws Exception {
		final TlsInterface intf = new TlsInterface();
		// An out-of-band connection counts as isConnectedOOB but not isConnected, so the ordinary
		// get throws NotConnectedException.
		assertEquals(0, intf.connect(tlsDevice(), InterfaceTLS.ConnectOption.OOB));
		assertTrue(intf.isConnectedOOB());
		assertFalse(intf.isConnected());
		assertThrows(NotConnectedException.class, () -> intf.get(new byte[] { 3, 0, 0 }));
		final TlsProtocolOOB oob = new TlsProtocolOOB(intf);
		final TlsProtocolOOB.Descriptor descriptor = oob.getDescriptor();
		assertEquals("SIM-V1", descriptor.getModelName());
		assertEquals(0x1A2B, descriptor.getIdVendor());
		assertEquals(26, oob.getReportSizeCollection()[1]);
		// The value given to setFirmwareUpdate comes back as the extended status; a software reset
		// returns the OOB status to 0.
		oob.setFirmwareUpdate(0x5555);
		assertEquals(0x5555, oob.getStatus().getOobExtendedStatus());
		oob.setReset(TlsProtocolOOB.ResetFlag.Software);
		assertEquals(0, oob.getStatus().getOobStatus());
		// getFactoryReset hands out the key that setFactoryReset must echo; a different value
		// throws, and the right one makes the simulator print factory reset.
		final int key = oob.getFactoryReset();
		assertThrows(STUException.class, () -> oob.setFactoryReset(key + 1));
		oob.setFactoryReset(key);
		device.printed("factory reset");
		intf.disconnect();
	}

	@Test
	void refusedAndUnansweredPackets() throws Exception {
		final TlsInterface intf = new TlsInterface();
		// Connecting through TlsDevice_Win32 fails with a nonzero code and leaves the interface
		// free for the libusb device.
		assertNotEquals(0, intf.connect(new TlsDevice_Win32(), InterfaceTLS.ConnectOption.SSL));
		assertEquals(0, intf.connect(tlsDevice(), InterfaceTLS.ConnectOption.SSL));
		// A plain Protocol command sent over the TLS interface is answered Error, which surfaces
		// as a SendException.
		final SendException refused = assertThrows(SendException.class, () -> new Protocol(intf).getEncryptionStatus());
		assertEquals(TlsProtocol.ReturnValueStatus.Error, refused.getReturnValueStatus());
		final TlsProtocol protocol = new TlsProtocol(intf);
		// This destroy is answered Error, returned in the result rather than thrown.
		assertEquals(TlsProtocol.ReturnValueStatus.Error, protocol.sendDestroyCertificate().getReturnValueStatus());
		final InterfaceQueue queue = protocol.sendGenerateCSR((short)0, "", "", "", "", "", "y", "", "");
		ProtocolHelper.waitForReturn(queue, 2000, null);
		protocol.sendGenerateCSR_Cancel();
		// After the cancel no further answer comes for the request, so a 300 millisecond wait
		// throws TimeoutException; the SendHint names the GenerateCSR packet for that exception.
		assertThrows(TimeoutException.class, () -> ProtocolHelper.waitForReturn(queue, 300, new SendHint(TlsProtocol.PacketId.GenerateCSR, (byte)0)));
		intf.disconnect();
	}
}
