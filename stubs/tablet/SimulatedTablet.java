/*
 * Simulated tablet: a stand-in for the signature tablet, a device that is not rebuilt here.
 * Started as `java stubs/tablet/SimulatedTablet.java SOCKET MODEL`, it listens on the Unix
 * domain socket SOCKET for the native driver stand-in (stubs/wgssSTU), in its framing: one type
 * byte, a 4-byte big-endian length, the payload. MODEL is v1 or v2 (v1 lacks reports 64 and 80,
 * v2 lacks the Diffie-Hellman reports 19, 20, 26 and 27).
 *
 * It keeps one value per feature report (a set stores it, a get returns it), a status (0 ready,
 * 1 receiving image data, 2 capturing), the image it assembled and its ROM images, and refuses a
 * command that its status does not allow, or whose length is wrong, with a non-zero last result
 * code in its status report. ROM image delete takes an operation mode type as its mode, or 0 for
 * all images.
 *
 * Encryption: v1 agrees on a key by Diffie-Hellman over its DH prime and base (16 bytes each) when
 * the host public key is set, the 16-byte shared secret being the AES-128 key; v2 takes the host's
 * RSA exponent and modulus through the encryption command (report 64) and, on generate symmetric
 * key, makes a random AES key of the requested size, encrypts it with that RSA key and padding and
 * hands it back in 64-byte parameter blocks. While a capture runs, pen samples go out two to a
 * report (a single one waits for the next) and key presses one to a report, encrypted with
 * AES/ECB/NoPadding under the session key.
 *
 * TLS: connected as a TLS device ('T', or 'O' for out-of-band reports only) it answers the TLS
 * packets ('T' frames) with return value packets ('P' frames): protocol version, the legacy get,
 * set and write of the feature reports, generate CSR (pending, then after a moment a CSR that it
 * signs with a key of its own for the subject fields it was sent, unless cancelled), import and
 * destroy certificate, update and delete CRL, current certificate; anything else, or a command it
 * refuses, gets an error status. It answers the out-of-band reports ('g' and 's'): descriptor,
 * status, reset, factory reset (get gives the key that a set must carry), firmware update key and
 * report size collection. Pen samples and key presses go out as packets 0x0104 and 0x0105. There
 * is no real TLS session: the peer certificate ('L') is the certificate last imported, or none.
 *
 * Each line on standard input is `pen X Y PRESSURE`, `key N [DIGITS]` or `raw HEX`,
 * sent to the connected library; the end of standard input ends the tablet. It prints one line
 * per command it handles.
 */
import java.io.BufferedReader;
import java.math.BigInteger;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimulatedTablet {

	static final int WIDTH = 800, HEIGHT = 480;
	static final int[] lengths = new int[256];
	static final byte[][] values = new byte[256][];
	static final Map<String, byte[]> romImages = new HashMap<>();
	static String model;
	static int status, lastResult;
	static Client active;
	static ByteArrayOutputStream image;
	static String romTarget;
	static byte[] imageArea;
	static int sequence;
	static long captureStart;
	static final SecureRandom random = new SecureRandom();
	static byte[] sessionKey, heldSample, rsaExponent, encryptedKey;
	static short heldOption;
	static byte[] certificate, crl;
	static Thread csrPending;
	static int oobStatus, oobExtendedStatus, factoryResetKey = new SecureRandom().nextInt();
	static final int[] oobLengths = new int[256];
	static ByteArrayOutputStream rsaModulus = new ByteArrayOutputStream();

	/** One connection from the native driver. */
	static final class Client {
		final SocketChannel channel;
		char kind;

		Client(SocketChannel channel) {
			this.channel = channel;
		}

		synchronized void send(char type, byte[] payload) throws IOException {
			ByteBuffer b = ByteBuffer.allocate(5 + payload.length);
			b.put((byte)type).putInt(payload.length).put(payload).flip();
			while (b.hasRemaining()) {
				channel.write(b);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		model = args[1];
		initialize();
		Path path = Path.of(args[0]);
		Files.deleteIfExists(path);
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Client client = new Client(server.accept());
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException e) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("tablet " + model + " listening on " + path);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			try {
				input(line.trim().split("\\s+"));
			} catch (RuntimeException | IOException e) {
				System.out.println("bad input: " + line);
			}
		}
		Files.deleteIfExists(path);
		System.exit(0);
	}

	static void define(int id, int length, byte... value) {
		lengths[id] = length;
		values[id] = new byte[length];
		values[id][0] = (byte)id;
		System.arraycopy(value, 0, values[id], 1, value.length);
	}

	static byte[] ascii(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	static byte[] rect(int x1, int y1, int x2, int y2) {
		return ByteBuffer.allocate(8).putShort((short)x1).putShort((short)y1).putShort((short)x2).putShort((short)y2).array();
	}

	static void initialize() {
		boolean v2 = model.equals("v2");
		define(3, 3);
		define(4, 2);
		define(6, 7, (byte)0x1A, (byte)0x2B, (byte)0, (byte)(v2 ? 0xA2 : 0xA1), (byte)1, (byte)0);
		define(8, 12);
		System.arraycopy(ascii("SIM-" + model.toUpperCase()), 0, values[8], 1, 6);
		values[8][10] = (byte)(v2 ? 2 : 1);
		define(9, 11, ByteBuffer.allocate(10).putShort((short)9600).putShort((short)6000).putShort((short)1023).putShort((short)WIDTH).putShort((short)HEIGHT).array());
		define(10, 5);
		define(11, 11, ascii("UID2-" + model));
		define(12, 2);
		define(13, 2, (byte)200);
		define(14, 2);
		define(15, 14, ascii("SN00000000001"));
		if (!v2) {
			define(19, 17);
			define(20, 17);
			define(26, 17, unsigned(BigInteger.probablePrime(128, random), 16));
			define(27, 17, unsigned(BigInteger.TWO, 16));
		} else {
			define(64, 68);
			define(80, 17, (byte)0, (byte)0, (byte)0, (byte)2, (byte)2, (byte)2);
		}
		define(21, 5);
		define(22, 2);
		define(32, 2);
		define(33, 2, (byte)1);
		define(34, 5, (byte)0, (byte)21, (byte)0, (byte)17);
		define(35, 9);
		define(36, 10);
		define(37, 2);
		define(38, 256);
		define(39, 2);
		define(40, 4, (byte)0, (byte)0, (byte)1);
		define(41, 3, (byte)0xFF, (byte)0xFF);
		define(42, 9, fullScreen());
		define(43, 3, (byte)0, (byte)3);
		define(44, 3);
		define(47, 2);
		define(50, 2);
		define(0x93, 13);
		define(0x94, 8);
		define(0x96, 20);
		define(0x97, 4);
		define(0x98, 9, fullScreen());
		define(0x9B, 4);
		define(0xFF, 512);
		values[0xFF] = sizeCollection(lengths);
		oobLengths[1] = 26;
		oobLengths[2] = 7;
		oobLengths[3] = 2;
		oobLengths[0x0F] = 5;
		oobLengths[0x80] = 5;
		oobLengths[0xFF] = 512;
	}

	static byte[] sizeCollection(int[] table) {
		ByteBuffer b = ByteBuffer.allocate(512);
		for (int length : table) {
			b.putShort((short)length);
		}
		b.put(0, (byte)0xFF);
		return b.array();
	}

	/** n as exactly length big-endian bytes. */
	static byte[] unsigned(BigInteger n, int length) {
		byte[] b = n.toByteArray(), v = new byte[length];
		int k = Math.min(b.length, length);
		System.arraycopy(b, b.length - k, v, length - k, k);
		return v;
	}

	static byte[] aes(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** v1: the device's key pair and the shared secret, from the host public key in r. */
	static int agreeKey(byte[] r) {
		BigInteger p = new BigInteger(1, java.util.Arrays.copyOfRange(values[26], 1, 17));
		BigInteger g = new BigInteger(1, java.util.Arrays.copyOfRange(values[27], 1, 17));
		if (p.signum() == 0) {
			return 5;
		}
		values[19] = r.clone();
		BigInteger b = new BigInteger(p.bitLength() - 1, random);
		System.arraycopy(unsigned(g.modPow(b, p), 16), 0, values[20], 1, 16);
		sessionKey = unsigned(new BigInteger(1, java.util.Arrays.copyOfRange(r, 1, 17)).modPow(b, p), 16);
		return 0;
	}

	/** v2: the encryption command in r; its result is also the encryption status' last result. */
	static int encryptionCommand(byte[] r) {
		byte[] status = values[80];
		byte[] data = java.util.Arrays.copyOfRange(r, 4, 4 + Math.min(r[3] & 0xFF, 64));
		int keyBytes = 128 + 64 * status[3];
		status[7] = 0;
		switch (r[1]) {
		case 1:
			System.arraycopy(data, 0, status, 1, 3);
			status[4] = status[5] = status[6] = 2;
			rsaModulus.reset();
			break;
		case 2:
			if (r[2] == 0) {
				rsaExponent = data;
				status[4] = 0;
			} else {
				rsaModulus.write(data, 0, data.length);
				status[5] = (byte)(rsaModulus.size() == keyBytes ? 0 : 2);
			}
			break;
		case 3:
			int from = 64 * (r[3] & 0xFF), n = Math.max(0, Math.min(64, encryptedKey == null ? 0 : encryptedKey.length - from));
			values[64] = new byte[68];
			values[64][0] = 64;
			values[64][1] = 3;
			values[64][2] = r[2];
			values[64][3] = (byte)n;
			System.arraycopy(encryptedKey == null ? new byte[0] : encryptedKey, from, values[64], 4, n);
			break;
		case 4:
			if (status[4] != 0 || status[5] != 0) {
				return status[7] = 6;
			}
			sessionKey = new byte[16 + 8 * status[1]];
			random.nextBytes(sessionKey);
			try {
				BigInteger e = new BigInteger(1, rsaExponent), n2 = new BigInteger(1, rsaModulus.toByteArray());
				if (status[2] == 0) {
					encryptedKey = unsigned(new BigInteger(1, sessionKey).modPow(e, n2), keyBytes);
				} else {
					Cipher rsa = Cipher.getInstance(status[2] == 1 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
					rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n2, e)));
					encryptedKey = rsa.doFinal(sessionKey);
				}
			} catch (java.security.GeneralSecurityException x) {
				return status[7] = 7;
			}
			status[6] = 0;
			break;
		default:
			return status[7] = 1;
		}
		return 0;
	}

	static void serve(Client client) {
		try (DataInputStream in = new DataInputStream(Channels.newInputStream(client.channel))) {
			while (true) {
				char type = (char)in.readUnsignedByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				byte[] answer = handle(client, type, payload);
				if (answer != null) {
					client.send('A', answer);
				}
			}
		} catch (IOException e) {
		}
		synchronized (SimulatedTablet.class) {
			if (active == client) {
				active = null;
			}
		}
	}

	static synchronized byte[] handle(Client client, char type, byte[] payload) throws IOException {
		switch (type) {
		case 'I':
			byte[] ids = new byte[7];
			System.arraycopy(values[6], 1, ids, 1, 6);
			return ids;
		case 'C':
			client.kind = (char)payload[0];
			active = client;
			System.out.println("connected over " + client.kind);
			return new byte[] { 0 };
		case 'G':
			return get(payload);
		case 'S':
		case 'W':
			return set(payload);
		case 'T':
			tls(client, payload);
			return null;
		case 'g':
			return getOob(payload[0] & 0xFF);
		case 's':
			return setOob(payload);
		case 'L':
			return ByteBuffer.allocate(1 + (certificate == null ? 0 : certificate.length)).put((byte)0).put(certificate == null ? new byte[0] : certificate).array();
		default:
			return new byte[] { 1 };
		}
	}

	static byte[] get(byte[] request) {
		int id = request[0] & 0xFF;
		if (lengths[id] == 0) {
			System.out.printf("get 0x%02X: not served%n", id);
			return new byte[] { 1 };
		}
		// a get, like a set, is a command whose result the status report gives
		lastResult = (id == 3) ? lastResult : 0;
		byte[] value = (id == 3) ? new byte[] { 3, (byte)status, (byte)lastResult } : values[id];
		byte[] answer = new byte[1 + value.length];
		System.arraycopy(value, 0, answer, 1, value.length);
		System.out.printf("get 0x%02X length %d%n", id, value.length);
		return answer;
	}

	static byte[] set(byte[] r) {
		int id = r[0] & 0xFF;
		if (lengths[id] == 0) {
			System.out.printf("set 0x%02X: not served%n", id);
			return new byte[] { 1 };
		}
		lastResult = (r.length != lengths[id]) ? 1 : !canSend(id) ? 2 : apply(id, r);
		System.out.printf("set 0x%02X length %d result %d%n", id, r.length, lastResult);
		return new byte[] { 0 };
	}

	/** The sets that each status allows, as the library's ProtocolHelper.statusCanSend has them. */
	static boolean canSend(int id) {
		switch (status) {
		case 0:
			return id != 38 && id != 39;
		case 1:
			return id == 38 || id == 39 || id == 4;
		case 2:
			return id == 22 || id == 4 || id == 33 || id == 35 || (id >= 40 && id <= 44) || id == 50;
		default:
			return false;
		}
	}

	static int u16(byte[] r, int o) {
		return ((r[o] & 0xFF) << 8) | (r[o + 1] & 0xFF);
	}

	static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(byte[] data) {
		return HexFormat.of().formatHex(digest(data));
	}

	/** The session id that start capture gave. */
	static int sessionId() {
		return ByteBuffer.wrap(values[21], 1, 4).getInt();
	}

	static byte[] fullScreen() {
		return rect(0, 0, WIDTH - 1, HEIGHT - 1);
	}

	/** Carries out a set that is allowed; returns its result code. */
	static int apply(int id, byte[] r) {
		switch (id) {
		case 3: case 6: case 8: case 9: case 11: case 15: case 20: case 80: case 0x98: case 0xFF:
			return 3;
		case 4:
			status = 0;
			image = null;
			sessionKey = null;
			return 0;
		case 19:
			return agreeKey(r);
		case 64:
			return encryptionCommand(r);
		case 21:
			if (sessionKey == null) {
				return 4;
			}
			heldSample = null;
			status = 2;
			values[21] = r.clone();
			sequence = 0;
			captureStart = System.currentTimeMillis();
			return 0;
		case 22:
			status = 0;
			sessionKey = null;
			if (values[80] != null) {
				values[80][6] = 2;
			}
			return 0;
		case 32:
			System.out.println("screen cleared");
			return 0;
		case 35:
			System.out.println("screen area cleared: " + HexFormat.of().formatHex(r, 1, 9));
			return 0;
		case 36:
		case 37:
		case 0x94:
			status = 1;
			image = new ByteArrayOutputStream();
			imageArea = (id == 36) ? java.util.Arrays.copyOfRange(r, 2, 10) : fullScreen();
			romTarget = (id == 0x94) ? HexFormat.of().formatHex(r, 2, 5) : null;
			return 0;
		case 38:
			int n = u16(r, 1);
			if (n > r.length - 3) {
				return 1;
			}
			image.write(r, 3, n);
			return 0;
		case 39:
			status = 0;
			byte[] data = image.toByteArray();
			if (r[1] != 0) {
				System.out.println("image abandoned");
			} else if (romTarget != null) {
				romImages.put(romTarget, data);
				System.out.println("rom image " + romTarget + ": " + data.length + " bytes, md5 " + md5(data));
			} else {
				System.arraycopy(imageArea, 0, values[0x98], 1, 8);
				System.out.println("image: " + data.length + " bytes, md5 " + md5(data));
			}
			return 0;
		case 0x96: {
			byte[] rom = romImages.get(HexFormat.of().formatHex(r, 1, 4));
			values[0x96] = r.clone();
			values[0x96][2] = (byte)((r[2] & 1) | (rom == null ? 2 : 0));
			if (rom != null) {
				System.arraycopy(digest(rom), 0, values[0x96], 4, 16);
			}
			return 0;
		}
		case 0x97:
			String key = HexFormat.of().formatHex(r, 1, 4);
			if (r[1] == 0) {
				romImages.clear();
			} else if (romImages.remove(key) == null) {
				return 4;
			}
			System.out.println("rom images left: " + romImages.keySet());
			return 0;
		case 0x9B:
			String shown = HexFormat.of().formatHex(r, 1, 4);
			if (!romImages.containsKey(shown)) {
				return 4;
			}
			System.arraycopy(fullScreen(), 0, values[0x98], 1, 8);
			System.out.println("showing rom image " + shown);
			return 0;
		default:
			values[id] = r.clone();
			return 0;
		}
	}

	/** A TLS packet: its size, its id, then the parts. */
	static byte[] packet(int packetId, byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			b.write(part, 0, part.length);
		}
		return ByteBuffer.allocate(6 + b.size()).putInt(6 + b.size()).putShort((short)packetId).put(b.toByteArray()).array();
	}

	static byte[] returnValue(int status, byte[] data) {
		System.out.printf("tls status 0x%04X%n", status);
		return packet(0x80, new byte[] { (byte)(status >> 8), (byte)status }, data);
	}

	static void tls(Client client, byte[] p) throws IOException {
		final int ok = 0, pending = 0x4001, error = 0x8000;
		int packetId = u16(p, 4);
		byte[] data = java.util.Arrays.copyOfRange(p, 6, p.length), none = new byte[0];
		System.out.printf("tls packet 0x%04X length %d%n", packetId, p.length);
		byte[] r;
		switch (packetId) {
		case 0x0001:
			client.send('P', returnValue(ok, new byte[] { 0, 1, 0, 1 }));
			break;
		case 0x0102:
			r = get(data);
			client.send('P', returnValue(r[0] == 0 ? ok : error, java.util.Arrays.copyOfRange(r, 1, r.length)));
			break;
		case 0x0103:
		case 0x0106:
			client.send('P', returnValue(set(data)[0] == 0 ? ok : error, none));
			break;
		case 0x0010:
			String[] fields = new String(data, 2, data.length - 2, java.nio.charset.StandardCharsets.UTF_8).split("\0", -1);
			client.send('P', returnValue(pending + 1, new byte[] { 0, 0, 0 }));
			csrPending = new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				byte[] csr = csr(fields);
				synchronized (SimulatedTablet.class) {
					if (csrPending == Thread.currentThread()) {
						csrPending = null;
						try {
							client.send('P', returnValue(pending + 2, csr));
						} catch (IOException e) {
						}
					}
				}
			});
			csrPending.start();
			break;
		case 0x0011:
			client.send('P', returnValue(csrPending != null ? ok : error, none));
			csrPending = null;
			break;
		case 0x0012:
			try {
				java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(data, 1, data.length - 1));
				certificate = java.util.Arrays.copyOfRange(data, 1, data.length);
				client.send('P', returnValue(ok, none));
			} catch (java.security.cert.CertificateException e) {
				client.send('P', returnValue(error, none));
			}
			break;
		case 0x0013:
			client.send('P', returnValue(certificate == null ? error : ok, none));
			certificate = null;
			break;
		case 0x0014:
			if (data.length == 0 || data[0] != 0x30) {
				client.send('P', returnValue(error, none));
				break;
			}
			crl = data;
			client.send('P', returnValue(pending + 3, new byte[] { 0, 0, 0 }));
			client.send('P', returnValue(ok, none));
			break;
		case 0x0015:
			client.send('P', returnValue(crl == null ? error : ok, none));
			crl = null;
			break;
		case 0x0016:
			client.send('P', returnValue(ok, certificate == null ? new byte[1] : ByteBuffer.allocate(1 + certificate.length).put((byte)1).put(certificate).array()));
			break;
		default:
			client.send('P', returnValue(error, none));
		}
	}

	/** A DER element: tag, length, then the parts. */
	static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		int n = body.size();
		out.write(tag);
		if (n >= 256) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n >= 128) {
			out.write(0x81);
		}
		out.write(n);
		out.write(body.toByteArray(), 0, n);
		return out.toByteArray();
	}

	/**
	 * A PKCS #10 request for the subject C, ST, L, O, OU, CN and emailAddress, with the challenge
	 * password, signed with SHA-256 and RSA by a key that the tablet makes for it.
	 */
	static byte[] csr(String[] fields) {
		String[] oids = { "550406", "550408", "550407", "55040A", "55040B", "550403", "2A864886F70D010901" };
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		for (int i = 0; i < oids.length; ++i) {
			if (!fields[i].isEmpty()) {
				byte[] rdn = der(0x31, der(0x30, der(6, HexFormat.of().parseHex(oids[i])), der(i == 0 ? 0x13 : i == 6 ? 0x16 : 0x0C, fields[i].getBytes(java.nio.charset.StandardCharsets.UTF_8))));
				names.write(rdn, 0, rdn.length);
			}
		}
		byte[] password = fields[7].isEmpty() ? new byte[0] : der(0x30, der(6, HexFormat.of().parseHex("2AD90F3E5C2A1F690E")), der(0x31, der(0x0C, ascii(fields[7]))));
		try {
			// A new key pair is made for each request, and its private key is dropped once the
			// request is signed, so a certificate later imported for this request matches no key
			// the tablet keeps; a real device that asks for a certificate keeps the private key of
			// the pair it certified.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			java.security.KeyPair keys = generator.generateKeyPair();
			byte[] info = der(0x30, der(2, new byte[1]), der(0x30, names.toByteArray()), keys.getPublic().getEncoded(), der(0xA0, password));
			java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(info);
			return der(0x30, info, der(0x30, der(6, HexFormat.of().parseHex("2A864886F70D01010B")), der(5)), der(3, new byte[1], signature.sign()));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] getOob(int id) {
		System.out.printf("get oob 0x%02X%n", id);
		ByteBuffer b = ByteBuffer.allocate(1 + oobLengths[id]).put((byte)0);
		switch (id) {
		case 1:
			b.put((byte)1).putInt(3).put(values[6], 1, 4).putShort((short)values[8][10]).putShort((short)values[8][11]).putShort((short)0).put(values[8], 1, 7);
			return b.array();
		case 2:
			return b.put((byte)2).putShort((short)oobStatus).putInt(oobExtendedStatus).array();
		case 0x0F:
			return b.put((byte)0x0F).putInt(factoryResetKey).array();
		case 0xFF:
			return b.put(sizeCollection(oobLengths)).array();
		default:
			return new byte[] { 1 };
		}
	}

	static byte[] setOob(byte[] r) {
		int id = r[0] & 0xFF;
		int key = r.length == 5 ? ByteBuffer.wrap(r, 1, 4).getInt() : 0;
		System.out.printf("set oob 0x%02X length %d%n", id, r.length);
		if (id == 3) {
			status = oobStatus = oobExtendedStatus = 0;
			sessionKey = null;
		} else if (id == 0x0F && key == factoryResetKey) {
			romImages.clear();
			initialize();
			factoryResetKey = random.nextInt();
			System.out.println("factory reset");
		} else if (id == 0x80 && r.length == 5) {
			oobStatus = 1;
			oobExtendedStatus = key;
			System.out.println("waiting for firmware");
		} else {
			return new byte[] { 1 };
		}
		return new byte[] { 0 };
	}

	static short s(int v) {
		return (short)v;
	}

	/** Sends what a line of standard input describes to the connected library. */
	static synchronized void input(String[] w) throws IOException {
		if (active == null) {
			System.out.println("no library connected");
			return;
		}
		switch (w[0]) {
		case "pen": {
			int p = Integer.parseInt(w[3]);
			byte[] sample = ByteBuffer.allocate(6).putShort(s((p & 0xFFF) | 0x8000 | (p > 0 ? 0x1000 : 0)))
				.putShort(s(Integer.parseInt(w[1]))).putShort(s(Integer.parseInt(w[2]))).array();
			if (active.kind == 'T') {
				active.send('P', packet(0x0104, sample));
				break;
			}
			int mode = values[50][1];
			short timeCount = s((int)(System.currentTimeMillis() - captureStart)), seq = s(sequence++);
			int sessionId = sessionId();
			if (status == 2 && mode == 3) {
				active.send('N', ByteBuffer.allocate(17).put((byte)51).put(aes(ByteBuffer.allocate(16).putInt(sessionId).put(sample).putShort(timeCount).putShort(seq).array())).array());
			} else if (status == 2 && heldSample == null) {
				heldSample = sample;
				heldOption = (mode == 1) ? timeCount : seq;
				System.out.println("sample held for the next one");
			} else if (status == 2) {
				byte[] both = aes(ByteBuffer.allocate(16).putInt(sessionId).put(heldSample).put(sample).array());
				heldSample = null;
				if (mode == 0) {
					active.send('N', ByteBuffer.allocate(17).put((byte)16).put(both).array());
				} else {
					active.send('N', ByteBuffer.allocate(21).put((byte)49).put(both).putShort(heldOption).putShort(mode == 1 ? timeCount : seq).array());
				}
			} else if (mode == 0) {
				active.send('N', ByteBuffer.allocate(7).put((byte)1).put(sample).array());
			} else if (mode == 3) {
				active.send('N', ByteBuffer.allocate(11).put((byte)52).put(sample).putShort(timeCount).putShort(seq).array());
			} else {
				active.send('N', ByteBuffer.allocate(9).put((byte)48).put(sample).putShort(mode == 1 ? timeCount : seq).array());
			}
			break;
		}
		case "key": {
			byte[] event = new byte[9];
			event[0] = values[0x93][1];
			int key = Integer.parseInt(w[1]);
			switch (event[0]) {
			case 1:
				event[1] = (byte)key;
				String digits = (w.length > 2) ? w[2] : "";
				for (int i = 0; i <= digits.length() && i < 13; ++i) {
					int code = (i < digits.length()) ? digits.charAt(i) - '0' : 15;
					event[2 + i / 2] |= (byte)((i % 2 == 0) ? code << 4 : code);
				}
				break;
			case 3:
				event[1] = values[0x93][2];
				event[2] = (byte)key;
				break;
			case 4:
				event[1] = (byte)key;
				break;
			default:
				System.out.println("no key events in operation mode " + event[0]);
				return;
			}
			if (active.kind == 'T') {
				active.send('P', packet(0x0105, event));
			} else if (status == 2) {
				active.send('N', ByteBuffer.allocate(17).put((byte)0x9A).put(aes(ByteBuffer.allocate(16).putInt(sessionId()).putShort(s(0)).put(event).array())).array());
			} else {
				active.send('N', ByteBuffer.allocate(10).put((byte)0x99).put(event).array());
			}
			break;
		}
		case "raw":
			active.send('N', HexFormat.of().parseHex(w[1]));
			break;
		default:
			throw new IllegalArgumentException(w[0]);
		}
		System.out.println("sent " + String.join(" ", w));
	}
}
