/*
 * Runs full encrypted captures against two shared SimulatedTablet instances, reached by
 * serialConnect and usbConnect. DHHandler answers setDH and key computation with BigInteger
 * arithmetic, and RSAHandler decrypts the session key with its own key pair; both decrypt pen data
 * with AES in ECB mode. Each test connects a Tablet, registers received's handler, starts a
 * capture, types pen or key lines into the simulation and reads the decoded events back in order.
 * The instances live across all tests, so a test that changes a mode or the prime on v1 puts it
 * back.
 */
package com.ValneVel.STU;

import static org.junit.jupiter.api.Assertions.*;

import com.ValneVel.STU.Protocol.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Encrypted capture against simulated v1 and v2 tablets, with the caller's handlers written here.
 */
class EncryptedCaptureTest {
	/**
	 * Created once in start and closed once in stop, so every test shares their state.
	 */
	static SimulatedTablet v1, v2;
	static final SecureRandom random = new SecureRandom();

	@BeforeAll
	static void start() throws Exception {
		v1 = new SimulatedTablet("capture", "v1");
		v2 = new SimulatedTablet("v2", "v2");
	}

	@AfterAll
	static void stop() throws Exception {
		v1.close();
		v2.close();
	}

	/**
	 * toByteArray gives two's complement and can carry a leading sign byte; keeping the last
	 * length bytes drops it. For example, a 1024-bit modulus gives 129 bytes, and 128 remain.
	 */
	static byte[] unsigned(final BigInteger n, final int length) {
		final byte[] b = n.toByteArray();
		return Arrays.copyOfRange(b, b.length - length, b.length);
	}

	/**
	 * ECB without padding decrypts each 16-byte block on its own; input whose length is not a
	 * multiple of 16 fails.
	 */
	static Cipher aes(final byte[] key) throws Exception {
		final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/** What both handlers' decrypt does: null when the block does not decrypt. */
	static byte[] decryptWith(final Cipher cipher, final byte[] buf) {
		// Any failure comes back as null rather than as an exception, including a null cipher
		// before any key exists.
		try {
			return cipher.doFinal(buf);
		}
		catch(Exception e) {
			return null;
		}
	}

	/** A caller's v1 handler: Diffie-Hellman over the tablet's prime and base. */
	static final class DHHandler implements Tablet.IEncryptionHandler {
		/**
		 * p and g come from setDH as unsigned numbers; a is the exponent picked in
		 * generateHostPublicKey.
		 */
		BigInteger p, g, a;
		Cipher cipher;
		/**
		 * reset also drops p and g, so setDH must run again before a key is made; clearKeys keeps
		 * them.
		 */
		public void reset() { p = g = a = null; cipher = null; }
		public void clearKeys() { a = null; cipher = null; }
		public boolean requireDH() { return true; }
		public void setDH(final DHprime dhPrime, final DHbase dhBase) { p = new BigInteger(1, dhPrime.getValue()); g = new BigInteger(1, dhBase.getValue()); }
		public PublicKey generateHostPublicKey() {
			// One bit fewer than p keeps a below p; a is new on every call, which the restart test
			// checks.
			a = new BigInteger(p.bitLength() - 1, random);
			// The host key is g to the power a modulo p, cut to 16 bytes.
			return new PublicKey(unsigned(g.modPow(a, p), 16));
		}
		public void computeSharedKey(final PublicKey devicePublicKey) {
			try {
				// The device key to the power a modulo p gives the shared secret, whose 16 bytes
				// become the AES-128 key.
				cipher = aes(unsigned(new BigInteger(1, devicePublicKey.getValue()).modPow(a, p), 16));
			}
			catch(Exception e) {
				throw new IllegalStateException(e);
			}
		}
		public byte[] decrypt(final byte[] buf) { return decryptWith(cipher, buf); }
	}

	/** A caller's v2 handler: an RSA-1024 key pair, PKCS #1 padding, AES-128. */
	static final class RSAHandler implements Tablet.IEncryptionHandler2 {
		/**
		 * Made once per handler; reset and clearKeys drop only the AES cipher, so the same pair
		 * serves every session.
		 */
		final KeyPair keys;
		Cipher cipher;
		RSAHandler() throws Exception {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
		public void reset() { cipher = null; }
		public void clearKeys() { cipher = null; }
		public SymmetricKeyType getSymmetricKeyType() { return SymmetricKeyType.AES128; }
		public AsymmetricPaddingType getAsymmetricPaddingType() { return AsymmetricPaddingType.PKCS1; }
		public AsymmetricKeyType getAsymmetricKeyType() { return AsymmetricKeyType.RSA1024; }
		/**
		 * The exponent's signed bytes; for example, 65537 gives the three bytes 01 00 01.
		 */
		public byte[] getPublicExponent() { return ((RSAPublicKey)keys.getPublic()).getPublicExponent().toByteArray(); }
		public byte[] generatePublicKey() { return unsigned(((RSAPublicKey)keys.getPublic()).getModulus(), 128); }
		public void computeSessionKey(final byte[] encryptedSessionData) {
			try {
				final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
				// The RSA-decrypted session data is used directly as the AES key.
				cipher = aes(rsa.doFinal(encryptedSessionData));
			}
			catch(Exception e) {
				throw new IllegalStateException(e);
			}
		}
		public byte[] decrypt(final byte[] buf) { return decryptWith(cipher, buf); }
	}

	@Test
	void capturesWithDiffieHellman() throws Exception {
		final DHHandler dh = new DHHandler();
		final Tablet tablet = new Tablet(dh);
		final SimulatedTablet.Received received = new SimulatedTablet.Received();
		assertEquals(0, tablet.serialConnect(v1.socket, true));
		tablet.addTabletHandler(received.handler(ITabletHandler.class));
		// A 16-byte big-endian base of 5, which is read back to check the set.
		final byte[] base = new byte[16];
		base[15] = 5;
		tablet.setDHbase(new DHbase(base));
		assertArrayEquals(base, tablet.getDHbase().getValue());
		tablet.setDHprime(tablet.getDHprime());
		tablet.setOperationMode(OperationMode.initializeSignature(new OperationMode_Signature((byte)0, new byte[3], (byte)0, (byte)0)));
		// Session id 0x1234 must come back in every encrypted event of this capture.
		tablet.startCapture(0x1234);
		assertEquals(2, tablet.getStatus().getStatusCode());
		// The keys are compared as numbers, so leading zero bytes in the 16-byte key do not
		// matter.
		assertEquals(dh.g.modPow(dh.a, dh.p), new BigInteger(1, tablet.getHostPublicKey().getValue()));
		assertNotEquals(BigInteger.ZERO, new BigInteger(1, tablet.getDevicePublicKey().getValue()));
		// Each line is pen x y pressure; one event carries both points, x 10 from the first line
		// and pressure 31 from the second.
		v1.type("pen 10 20 30");
		v1.printed("held");
		v1.type("pen 11 21 31");
		final PenDataEncrypted penData = received.next("onPenDataEncrypted");
		assertEquals(0x1234, penData.getSessionId());
		assertEquals(10, penData.getPenData1().getX());
		assertEquals(31, penData.getPenData2().getPressure());
		tablet.setPenDataOptionMode(PenDataOptionMode.SequenceNumber);
		v1.type("pen 1 1 1");
		v1.printed("held");
		v1.type("pen 2 2 2");
		// With sequence numbers on, the two points carry consecutive numbers.
		final PenDataEncryptedOption option = received.next("onPenDataEncryptedOption");
		assertEquals(option.getOption1() + 1, option.getOption2());
		tablet.setPenDataOptionMode(PenDataOptionMode.TimeCountSequence);
		v1.type("pen 3 4 5");
		// In this mode a single pen line makes its own event, here with y 4.
		final PenDataTimeCountSequenceEncrypted timeCount = received.next("onPenDataTimeCountSequenceEncrypted");
		assertEquals(0x1234, timeCount.getSessionId());
		assertEquals(4, timeCount.getY());
		v1.type("key 2");
		assertEquals(0x1234, received.<EventDataSignatureEncrypted>next("onEventDataSignatureEncrypted").getSessionId());
		// After endCapture the status is back to 0, ready; the modes are then reset because v1
		// serves the other tests.
		tablet.endCapture();
		assertEquals(0, tablet.getStatus().getStatusCode());
		tablet.setPenDataOptionMode(PenDataOptionMode.None);
		tablet.setOperationMode(OperationMode.initializeNormal());
		tablet.disconnect();
	}

	@Test
	void capturesWithRsa() throws Exception {
		final Tablet tablet = new Tablet(new RSAHandler());
		final SimulatedTablet.Received received = new SimulatedTablet.Received();
		assertEquals(0, tablet.usbConnect(v2.usbDevice(), true));
		tablet.addTabletHandler(received.handler(ITabletHandler.class));
		tablet.startCapture(77);
		final EncryptionStatus status = tablet.getEncryptionStatus();
		assertEquals(AsymmetricKeyType.RSA1024.getValue(), status.getAsymmetricKeyType());
		// RSAc code 0 is the condition generateSymmetricKeyAndWaitForEncryptionStatus waits for,
		// and it still holds once the capture has started.
		assertEquals(0, status.getStatusCodeRSAc());
		v2.type("pen 100 200 300");
		v2.printed("held");
		// A pressure of 0 in the second point still completes the pair, whose y is 201.
		v2.type("pen 101 201 0");
		final PenDataEncrypted penData = received.next("onPenDataEncrypted");
		assertEquals(77, penData.getSessionId());
		assertEquals(201, penData.getPenData2().getY());
		tablet.endCapture();
		assertEquals(0, tablet.getStatus().getStatusCode());
		tablet.disconnect();
	}

	@Test
	void aCommandDuringACaptureRestartsItWithANewKey() throws Exception {
		final DHHandler dh = new DHHandler();
		final Tablet tablet = new Tablet(dh);
		final SimulatedTablet.Received received = new SimulatedTablet.Received();
		assertEquals(0, tablet.serialConnect(v1.socket, true));
		tablet.addTabletHandler(received.handler(ITabletHandler.class));
		final DHprime prime = tablet.getDHprime();
		tablet.startCapture(9);
		// Kept to show that the command below made the handler pick a new exponent.
		final BigInteger firstKey = dh.a;
		// Clearing the screen mid-capture leaves the status at 2 while the handler's exponent
		// changes, so the capture goes on under a new key.
		tablet.setClearScreen();
		v1.printed("screen cleared");
		assertEquals(2, tablet.getStatus().getStatusCode());
		assertNotEquals(firstKey, dh.a);
		v1.type("pen 7 8 9");
		v1.printed("held");
		v1.type("pen 7 8 9");
		final PenDataEncrypted penData = received.next("onPenDataEncrypted");
		assertEquals(9, penData.getSessionId());
		assertEquals(8, penData.getPenData2().getY());
		// the handler reset by a new DH prime gets the DH values again
		tablet.setDHprime(prime);
		// Still capturing after the prime is set again, and pen data still decrypts, with y 5.
		assertEquals(2, tablet.getStatus().getStatusCode());
		v1.type("pen 1 2 3");
		v1.printed("held");
		v1.type("pen 4 5 6");
		assertEquals(5, received.<PenDataEncrypted>next("onPenDataEncrypted").getPenData2().getY());
		tablet.disconnect();
	}

	@Test
	void aCaptureNeedsTheHandlerThatTheTabletUses() throws Exception {
		// With no handler at all, startCapture fails with a RuntimeException.
		final Tablet none = new Tablet();
		assertEquals(0, none.serialConnect(v1.socket, true));
		assertThrows(com.ValneVel.RuntimeException.class, () -> none.startCapture(1));
		none.disconnect();
		// A handler of the wrong kind for the tablet, in either direction, gives
		// NotSupportedException.
		final Tablet onlyRsa = new Tablet(new RSAHandler());
		assertEquals(0, onlyRsa.serialConnect(v1.socket, true));
		assertThrows(NotSupportedException.class, () -> onlyRsa.startCapture(1));
		onlyRsa.disconnect();
		final Tablet onlyDH = new Tablet(new DHHandler());
		assertEquals(0, onlyDH.usbConnect(v2.usbDevice(), true));
		assertThrows(NotSupportedException.class, () -> onlyDH.startCapture(1));
		onlyDH.disconnect();
		final Tablet noPrime = new Tablet(new DHHandler());
		assertEquals(0, noPrime.serialConnect(v1.socket, true));
		final DHprime prime = noPrime.getDHprime();
		// Replacing the prime makes the capture fail; the prime read earlier is written back,
		// since v1 is shared.
		noPrime.setDHprime(new DHprime(new byte[16]));
		assertThrows(NotSupportedException.class, () -> noPrime.startCapture(1));
		noPrime.setDHprime(prime);
		noPrime.disconnect();
	}
}
