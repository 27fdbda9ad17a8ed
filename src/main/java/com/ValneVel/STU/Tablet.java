/*
 * Gives a tablet-level API over a Protocol running on a USB, serial or TLS interface. Each connect
 * method opens an interface, then openProtocol brings the device to status code 0 and, if handlers
 * are already registered, starts an InterfaceHandler that feeds raw reports to onReport. Reports
 * pass through a ReportHandler, which calls back into this object to decrypt and deliver parsed
 * data; the data is then fanned out to every registered ITabletHandler. Most commands check the
 * connection and report support, call the Protocol, then re-read status so that a non-zero last
 * result raises ErrorCodeException. Commands that need the tablet out of capture or image upload
 * run inside StateHandler, which leaves that state first and afterwards restarts any capture it
 * ended, with the same session id. The fields protocol, status, sessionId and encryptionType are
 * shared by all of this, and disconnect() resets them.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.AsymmetricKeyType;
import com.ValneVel.STU.Protocol.AsymmetricPaddingType;
import com.ValneVel.STU.Protocol.BootScreenFlag;
import com.ValneVel.STU.Protocol.Capability;
import com.ValneVel.STU.Protocol.DHbase;
import com.ValneVel.STU.Protocol.DHprime;
import com.ValneVel.STU.Protocol.DefaultMode;
import com.ValneVel.STU.Protocol.DevicePublicKey;
import com.ValneVel.STU.Protocol.EncodingMode;
import com.ValneVel.STU.Protocol.EncryptionCommand;
import com.ValneVel.STU.Protocol.EncryptionCommandNumber;
import com.ValneVel.STU.Protocol.EncryptionCommandParameterBlockIndex;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.EndImageDataFlag;
import com.ValneVel.STU.Protocol.EventDataKeyPad;
import com.ValneVel.STU.Protocol.EventDataKeyPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataPinPad;
import com.ValneVel.STU.Protocol.EventDataPinPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataSignature;
import com.ValneVel.STU.Protocol.EventDataSignatureEncrypted;
import com.ValneVel.STU.Protocol.HandwritingThicknessColor;
import com.ValneVel.STU.Protocol.HidInformation;
import com.ValneVel.STU.Protocol.IReportHandler;
import com.ValneVel.STU.Protocol.Information;
import com.ValneVel.STU.Protocol.InkThreshold;
import com.ValneVel.STU.Protocol.InkingMode;
import com.ValneVel.STU.Protocol.OperationMode;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataOptionMode;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;
import com.ValneVel.STU.Protocol.Protocol;
import com.ValneVel.STU.Protocol.Protocol.ReportId;
import com.ValneVel.STU.Protocol.ProtocolHelper;
import com.ValneVel.STU.Protocol.PublicKey;
import com.ValneVel.STU.Protocol.Rectangle;
import com.ValneVel.STU.Protocol.RenderingMode;
import com.ValneVel.STU.Protocol.ReportHandler;
import com.ValneVel.STU.Protocol.TlsProtocolOOB.ResetFlag;
import com.ValneVel.STU.Protocol.RomImageHash;
import com.ValneVel.STU.Protocol.RomStartImageData;
import com.ValneVel.STU.Protocol.Status;
import com.ValneVel.STU.Protocol.SymmetricKeyType;
import com.ValneVel.STU.Protocol.TlsProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the queue listener through onReport and as the sink for parsed reports through
 * IReportHandler. It registers itself with its own ReportHandler, so one object sees both the raw
 * reports and their decoded forms.
 */
public final class Tablet implements IInterfaceHandler, IReportHandler {

	/**
	 * Used by the v1 exchange in this order: requireDH, then setDH only when required, then
	 * generateHostPublicKey, computeSharedKey, and decrypt for each encrypted report. The Tablet
	 * calls reset on disconnect and before DH values are changed, and clearKeys whenever it clears
	 * its session.
	 */
	public interface IEncryptionHandler {
		/**
		 * Called to reset this EncryptionHandler as if it had just been constructed
		 */
		void reset();
		/**
		 * Called to clear internal EncryptionHandler data, for example on disconnection
		 */
		void clearKeys();
		/**
		 * Called to return true if setDH and getHostPublicKey are required or false if only getHostPublicKey is required
		 * @return Specifies whether the EncryptionHandler requires a DHPrime and DHBase be downoaded to the device before generating the host prime
		 */
		boolean requireDH();
		/**
		 * Set the DhPrime and DhBase to be used for the key agreement (Diffie-Hellmann)
		 * @param dhPrime A prime of the agreed length
		 * @param dhBase A base of the agreed length
		 */
		void setDH(DHprime dhPrime, DHbase dhBase);
		/**
		 * Called to generate a new pair of public/private keys and return the public key
		 * @return The public key
		 */
		PublicKey generateHostPublicKey();
		/**
		 * Called to compute the secret key parts from the supplied device public key and the local private key
		 * @param devicePublicKey The tablet supplied public key
		 */
		void computeSharedKey(PublicKey devicePublicKey);
		/**
		 * Called when a report is received to decrypt it, the report handler will have checked the report is encrypted before making this call and the call will only ever use the count field of the report
		 * @param buf The incoming report
		 */
		byte[] decrypt(byte[] buf);
	}

	/**
	 * Used by the v2 exchange in this order: the three key-type getters, getPublicExponent,
	 * generatePublicKey, then computeSessionKey with exactly 128, 192 or 256 bytes to match the
	 * RSA type, and decrypt for each encrypted report.
	 */
	public interface IEncryptionHandler2 {
		/**
		 * Called to reset this EncryptionHandler2 as if it had just been constructed
		 */
		void reset();
		/**
		 * Called to clear internal EncryptionHandler2 data, for example on disconnection
		 */
		void clearKeys();
		/**
		 * Called to get the requested symmetric key type - used when setting the Encryption Handler type
		 * @return The SymmetricKeyType requested
		 */
		SymmetricKeyType getSymmetricKeyType();
		/**
		 * Called to get the requested asymmetric key padding - used when setting the Encryption Handler type
		 * @return The AsymmetricPaddingType requested
		 */
		AsymmetricPaddingType getAsymmetricPaddingType();
		/**
		 * Called to get the requested asymmetric key type - used when setting the Encryption Handler type
		 * @return The AsymmetricKeyType requested
		 */
		AsymmetricKeyType getAsymmetricKeyType();
		/**
		 * Called when encryption is established with the public exponent to use - no need to save this as the symmetric key provider must save this exponent and return it in the generatePublicKey() method
		 * @return The public exponent
		 */
		byte[] getPublicExponent();
		/**
		 * Called when encryption is established to return a public key - generally one time only per session
		 * @return The public key
		 */
		byte[] generatePublicKey();
		/**
		 * Called when encryption is established to compute the session key from the supplied encrypted session data - generally one time only per session
		 * @param encryptedSessionData The encrypted symmetric key
		 */
		void computeSessionKey(byte[] encryptedSessionData);
		/**
		 * Called to decrypt an incoming report - this method must decrypt and return buf in the supplied symmetric key
		 * @param buf The encrypted report buffer
		 * @return decrypted buffer
		 */
		byte[] decrypt(byte[] buf);
	}

	/**
	 * Stays Unknown until the first startCapture on a connection. It is None while detection runs
	 * or after detection failed. v1 or v2 picks the handler that onDecrypt and restartCapture use.
	 */
	private enum EncryptionType {
		Unknown,
		None,
		v1,
		v2
	}

	/**
	 * Try-with-resources guard for commands that need the tablet idle. The constructor waits until
	 * reportId may be sent in opDirection, first ending a capture or abandoning image data if
	 * needed. restore()/close() restart a capture that was ended.
	 */
	private class StateHandler implements AutoCloseable {
		/**
		 * True only when the constructor ended a running capture (status code 2). restore() clears
		 * it before restarting, so the capture restarts once even though both restore() and
		 * close() run.
		 */
		private boolean encryptionEnabled;
		/**
		 * Copied before endCapture() zeroes the Tablet's own sessionId, so the restart can reuse
		 * the id.
		 */
		private int sessionId;

		public StateHandler(byte reportId, int opDirection) throws STUException {
			encryptionEnabled = false;
			sessionId = 0;

			// Throws NotConnectedException before any status is read or any command is sent.
			checkProtocol();

			// Fetches status only when none is cached; otherwise the decision below uses the last
			// cached status.
			if(status == null) {
				status = protocol.getStatus();
			}

			if(!ProtocolHelper.statusCanSend(status.getStatusCode(), reportId, opDirection)) {
				// Capture in progress. Encryption must be set up again after endCapture, so the
				// flag and the session id are saved for restore().
				if(status.getStatusCode() == 2) {
					encryptionEnabled = true;
					sessionId = Tablet.this.sessionId;
					endCapture();
				}
				else if(status.getStatusCode() == 1) {
					// Image upload in progress: the partial image is abandoned so that other
					// reports can be sent.
					protocol.setEndImageData(EndImageDataFlag.Abandon);
				}
				else if(status.getStatusCode() == 4) {
					// No command is sent for this code; the pause gives the device time before
					// polling starts. An interrupt only cuts the pause short.
					try {
						Thread.sleep(500);
					}
					catch(InterruptedException e) {
						// dont care
					}
				}

				// Polls through ProtocolHelper using retries and sleepBetweenRetries, which are 25
				// and 50 by default.
				waitForStatusToSend(reportId, opDirection);
			}
		}

		@Override
		public void close() throws STUException {
			// If the try body threw before its own restore(), this call still restarts the capture
			// that was ended.
			restore();
		}

		public void restore() throws STUException {
			if(encryptionEnabled) {
				encryptionEnabled = false;
				restartCapture(sessionId);
			}
		}
	}

	/**
	 * Masks to 0..255 so that report ids at 0x80 and above, which are negative as signed bytes,
	 * index the length table correctly. For example, byte 0x80 is -128 and maps to 128.
	 */
	private static int reportIndex(final byte reportId) {
		return reportId & 0xff;
	}

	/**
	 * Interface view handed out by getProtocol(). Each call resolves the Tablet's current protocol
	 * interface at call time. Sending or writing raw data, or disconnecting, first clears the
	 * Tablet's session id and handler keys; reads pass straight through.
	 */
	private class TabletInterface implements Interface {
		@Override
		public boolean isConnected() {
			return protocol.getInterface().isConnected();
		}
		@Override
		public void disconnect() {
			Tablet.this.clear();
			Tablet.this.disconnect();
		}
		@Override
		public byte[] get(final byte[] buf) throws STUException {
			return protocol.getInterface().get(buf);
		}
		@Override
		public void set(final byte[] buf) throws STUException {
			// Raw sets can change device state behind the Tablet, so the session and keys are
			// dropped first.
			Tablet.this.clear();
			protocol.getInterface().set(buf);
		}
		@Override
		public boolean supportsWrite() {
			return protocol.getInterface().supportsWrite();
		}
		@Override
		public void write(final byte[] buf) throws STUException {
			Tablet.this.clear();
			protocol.getInterface().write(buf);
		}
		@Override
		public InterfaceQueue interfaceQueue() {
			return protocol.getInterface().interfaceQueue();
		}
		@Override
		public void queueNotifyAll() {
			protocol.getInterface().queueNotifyAll();
		}
		@Override
		public int[] getReportCountLengths() throws STUException {
			return protocol.getInterface().getReportCountLengths();
		}
		@Override
		public short getProductId() throws STUException {
			return protocol.getInterface().getProductId();
		}
	}

	/**
	 * Passed to the ReportHandler with every report so it can parse reports for the TLS transport.
	 */
	private boolean isTls;
	/**
	 * Null means not connected; checkProtocol and isEmpty test this field.
	 */
	private Protocol protocol;
	/**
	 * Cached last status, refreshed by checkErrorCode and getStatus. StateHandler, startCapture,
	 * endCapture and endImageData decide from this cached value without re-reading it.
	 */
	private Status status;
	/**
	 * Session id passed to the last successful setStartCapture; it is 0 when no capture is known
	 * to be running.
	 */
	private int sessionId = 0;
	/**
	 * Poll count used by every wait in this class. reinitializeEncryption2 also passes retries
	 * times sleepBetweenRetries, 25 × 50 = 1250 by default.
	 */
	private int retries = 25;
	private long sleepBetweenRetries = 50;
	/**
	 * Present only while connected with at least one tablet handler registered; it is created and
	 * stopped as handlers come and go.
	 */
	private InterfaceHandler interfaceHandler = null;
	private ReportHandler reportHandler = new ReportHandler();
	/**
	 * Report lengths indexed by unsigned report id, where 0 marks an unsupported report. Null
	 * makes isSupported treat every report as supported.
	 */
	private int[] reportCountLengths;
	/**
	 * Largest image data block payload, fixed at connect time and 0 while disconnected.
	 */
	private int maxImageBlockSize;
	/**
	 * Copy-on-write, so each dispatch loop iterates a snapshot and handlers can be added or
	 * removed during dispatch.
	 */
	private List<ITabletHandler> tabletHandlers;
	private IEncryptionHandler encryptionHandler;
	private IEncryptionHandler2 encryptionHandler2;
	private EncryptionType encryptionType;
	/**
	 * Size in bytes of the RSA modulus chosen for v2; it sizes the buffer that receives the
	 * encrypted session key.
	 */
	private int asymmetricKeySizeBytes;

	/**
	 * Returns 0 on success, -1 for an STUException, -100 for the library's RuntimeException and
	 * -666 for anything else, such as an interrupted sleep. The inner catch disconnects the
	 * interface on any failure before the outer catch maps the error to a code.
	 */
	private int openProtocol(final Interface intf) {
		int e = 0;
		try {
			try {
				isTls = (intf instanceof TlsInterface);

				// Protocol and status are built in locals and stored only after the first
				// getStatus succeeds.
				final Protocol newProtocol = new Protocol(intf);
				final Status newStatus = newProtocol.getStatus();

				this.protocol = newProtocol;
				this.status = newStatus;

				// With a table, a block size of 0 or less results when the image data block length
				// is 3 or less; writeRomImage guards against this case and this path does not.
				reportCountLengths = intf.getReportCountLengths();
				if(reportCountLengths != null) {
					// Image blocks are the image data block report's length minus 3 bytes. For
					// example, a length of 256 gives 253, the same value as the fallback used when
					// the interface reports no table.
					maxImageBlockSize = reportCountLengths[ReportId.ImageDataBlock] - 3;
				}
				else {
					maxImageBlockSize = ProtocolHelper.defaultImageBlockSize;
				}

				final byte statusCode = status.getStatusCode();
				// Brings a busy device back to status code 0 before use: it ends a capture,
				// abandons an image upload, or waits for code 4. Other non-zero codes go straight
				// to polling.
				if(statusCode != 0) {
					switch(statusCode) {
					case 2:
						protocol.setEndCapture();
						break;
					case 1:
						protocol.setEndImageData(EndImageDataFlag.Abandon);
						break;
					case 4:
						Thread.sleep(800);
						break;
					}

					// If the first wait times out, a software reset and an 800 ms pause are tried.
					// A second timeout propagates to the outer catch.
					try {
						waitForStatus((byte) 0);
					}
					catch(TimeoutException te) {
						protocol.setReset(ResetFlag.Software);
						Thread.sleep(800);
						waitForStatus((byte) 0);
					}

					// Re-read so the cached status reflects the state after recovery rather than
					// the busy code read at first.
					status = protocol.getStatus();
				}

				// Listening starts here only if handlers were added before connecting; otherwise
				// addTabletHandler starts it later.
				if(!tabletHandlers.isEmpty()) {
					interfaceHandler = new InterfaceHandler(intf.interfaceQueue());
					interfaceHandler.addInterfaceHandler(this);
				}
			}
			catch(Throwable t) {
				intf.disconnect();
				throw t;
			}
		}
		catch(STUException ex) {
			e = -1;
		}
		catch(com.ValneVel.RuntimeException ex) {
			e = -100;
		}
		catch(Throwable t) {
			e = -666;
		}
		return e;
	}

	/**
	 * Reads the DH prime and base only when the handler requires them. Each read is followed by an
	 * error check, and the prime must show that encryption is supported. The per-session key
	 * exchange then follows.
	 */
	private void initializeEncryption1() throws STUException {
		if(encryptionHandler.requireDH()) {
			final DHprime dhPrime = protocol.getDHprime();
			checkErrorCode();
			if(!ProtocolHelper.supportsEncryption(dhPrime)) {
				throw new NotSupportedException("Tablet does not have encryption enabled");
			}

			final DHbase dhBase = protocol.getDHbase();
			checkErrorCode();
			encryptionHandler.setDH(dhPrime, dhBase);
		}

		reinitializeEncryption1();
	}

	/**
	 * Per-session part of the v1 exchange: a new host key pair, then the device's public key, then
	 * the shared key.
	 */
	private void reinitializeEncryption1() throws STUException {
		final PublicKey hostPublicKey = encryptionHandler.generateHostPublicKey();
		// The host key pair is generated first; the set is sent only once the device accepts a
		// HostPublicKey report.
		waitForStatusToSend(ReportId.HostPublicKey, ProtocolHelper.OpDirection_Set);

		// Sends the host key, then polls the device for its public key using the same retry count
		// and delay.
		final PublicKey devicePublicKey = ProtocolHelper.setHostPublicKeyAndPollForDevicePublicKey(protocol, hostPublicKey, retries, sleepBetweenRetries);
		checkErrorCode();

		encryptionHandler.computeSharedKey(devicePublicKey);
	}

	/**
	 * Maps the asymmetric key type to its modulus size: 1024/8 = 128, 1536/8 = 192 and 2048/8 =
	 * 256 bytes. Any other type throws before a command is sent. It then uploads the exponent and
	 * modulus, and runs the per-session key exchange only if the device reports both as ready.
	 */
	private void initializeEncryption2() throws STUException {
		final SymmetricKeyType symmetricKeyType = encryptionHandler2.getSymmetricKeyType();
		final AsymmetricPaddingType asymmetricPaddingType = encryptionHandler2.getAsymmetricPaddingType();
		final AsymmetricKeyType asymmetricKeyType = encryptionHandler2.getAsymmetricKeyType();

		switch(asymmetricKeyType) {
		case RSA1024:
			asymmetricKeySizeBytes = 128;
			break;
		case RSA1536:
			asymmetricKeySizeBytes = 192;
			break;
		case RSA2048:
			asymmetricKeySizeBytes = 256;
			break;
		default:
			throw new com.ValneVel.RuntimeException("asymmetricKeyType unknown");
		}

		// Waits once before the run of encryption commands that follows; none of the later
		// commands wait individually.
		waitForStatusToSend(ReportId.EncryptionCommand, ProtocolHelper.OpDirection_Set);
		/* =======================================================================================================
		 *  1. Send the command to specify the type of encryption algorithms that the host wishes to use
		 * ======================================================================================================= */
		EncryptionCommand encryptionCommand = Protocol.initializeSetEncryptionType(symmetricKeyType, asymmetricPaddingType, asymmetricKeyType);
		protocol.setEncryptionCommand(encryptionCommand);

		final byte[] publicExponent = encryptionHandler2.getPublicExponent();
		// These bytes are uploaded as the RSAn parameter below; the exponent is uploaded as RSAe.
		final byte[] publicKey = encryptionHandler2.generatePublicKey();

		/* =======================================================================================================
		 *  2. Using the Set Parameter Block command, send the Public Exponent to be used. 
		 * ======================================================================================================= */
		encryptionCommand = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAe, publicExponent);
		protocol.setEncryptionCommand(encryptionCommand);

		// 3. Set the RSAn Parameter Block using one or more instances of the Set Parameter Block command
		for(int pos = 0, cElements = publicKey.length; cElements != 0;) {
			final int cChunk = (cElements > 64 ? 64 : cElements);
			final byte[] nBlock = new byte[cChunk];

			System.arraycopy(publicKey, pos, nBlock, 0, cChunk);

			encryptionCommand = Protocol.initializeSetParameterBlock(EncryptionCommandParameterBlockIndex.RSAn, nBlock);
			protocol.setEncryptionCommand(encryptionCommand);

			cElements -= cChunk;
			pos += cChunk;
		}

		/* =======================================================================================================
		 *  4. Call the Encryption Status command and check the results.
		 *     a. If both parameters are set and have a status byte of Ready (0x00) then the exponent and modulus
		 *        are ready and the key generation phase can be commenced.
		 *     b. Otherwise the key exchange process is aborted.
		 * ======================================================================================================= */
		EncryptionStatus encryptionStatus = protocol.getEncryptionStatus();
		if((encryptionStatus.getStatusCodeRSAe() == 0) &&
			(encryptionStatus.getStatusCodeRSAn() == 0)) {
			reinitializeEncryption2();
		}
		else {
			throw new com.ValneVel.RuntimeException("failed to upload public exponent and public key to tablet");
		}
	}

	/**
	 * Asks the device to generate the symmetric key and waits for it. It then reads the key,
	 * encrypted with the host public key, as RSAc parameter blocks 0, 1, 2 and so on. Blocks are
	 * appended until asymmetricKeySizeBytes are collected, and the bytes go to the handler. For
	 * example, 64-byte blocks fill a 256-byte buffer in 4 reads.
	 */
	private void reinitializeEncryption2() throws STUException {
		// Commence symmetric key generation
		final EncryptionStatus encryptionStatus = ProtocolHelper.generateSymmetricKeyAndWaitForEncryptionStatus(protocol, retries, sleepBetweenRetries, retries * sleepBetweenRetries);
		if(encryptionStatus.getLastResultCode() != 0) {
			throw new com.ValneVel.RuntimeException("EncryptionStatus.lastResultCode != ErrorCodeRSA_None after generateSymmetricKeyAndWaitForEncryptionStatus()");
		}

		if(encryptionStatus.getStatusCodeRSAc() != 0) {
			throw new com.ValneVel.RuntimeException("EncryptionStatus.statusCodeRSAc != StatusCodeRSA.Ready after generateSymmetricKeyAndWaitForEncryptionStatus()");
		}

		// Retrieve the session key
		final byte[] bin = new byte[asymmetricKeySizeBytes];
		byte i = 0;
		for(int pos = 0; pos < bin.length; ) {
			EncryptionCommand encryptionCommand = Protocol.initializeGetParameterBlock(EncryptionCommandParameterBlockIndex.RSAc, i);
			protocol.setEncryptionCommand(encryptionCommand);
			encryptionCommand = protocol.getEncryptionCommand(EncryptionCommandNumber.GetParameterBlock);
			final byte[] data = encryptionCommand.getData();
			// An empty block would leave pos unchanged and the loop would never end, so it is
			// treated as an error.
			if((data == null) || (data.length == 0)) {
				throw new com.ValneVel.RuntimeException("EncryptionCommand.data returned zero-length byte array");
			}
			// The block is copied at the current offset; a block larger than the space left makes
			// System.arraycopy throw.
			System.arraycopy(data, 0, bin, pos, data.length);
			pos += data.length;
			i++;
		}

		encryptionHandler2.computeSessionKey(bin);
	}

	private void waitForStatusToSend(final byte reportId, final int opDirection) throws STUException {
		ProtocolHelper.waitForStatusToSend(protocol, reportId, opDirection, retries, sleepBetweenRetries);
	}

	private void waitForStatus(final byte statusCode) throws STUException {
		ProtocolHelper.waitForStatus(protocol, statusCode, retries, sleepBetweenRetries);
	}

	/**
	 * Drops the session id and the handler keys but keeps encryptionType, so a later startCapture
	 * on the same connection skips detection.
	 */
	private void clear() {
		sessionId = 0;
		if(encryptionHandler != null) {
			encryptionHandler.clearKeys();
		}
		if(encryptionHandler2 != null) {
			encryptionHandler2.clearKeys();
		}
	}

	/**
	 * Refreshing status here also updates the cache that later state decisions read. It throws
	 * when the device's last result code is non-zero.
	 */
	private void checkErrorCode() throws STUException {
		status = protocol.getStatus();
		if(status.getLastResultCode() != 0) {
			throw new ErrorCodeException();
		}
	}

	/**
	 * Through isSupported, this also throws NotConnectedException when there is no protocol.
	 */
	private void checkSupported(byte reportId) throws NotConnectedException, NotSupportedException {
		if(!isSupported(reportId)) {
			throw new NotSupportedException("ReportId=" + reportId);
		}
	}

	private void checkProtocol() throws NotConnectedException {
		if(protocol == null) {
			throw new NotConnectedException();
		}
	}

	/**
	 * Called by the ReportHandler for encrypted reports. The kind fixed by startCapture picks the
	 * handler, and Unknown or None throw, since no key has been agreed.
	 */
	@Override
	public byte[] onDecrypt(byte[] buf) {
		switch(encryptionType) {
		case v1:
			if(encryptionHandler == null) {
				throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler");
			}
			return encryptionHandler.decrypt(buf);
		case v2:
			if(encryptionHandler2 == null) {
				throw new com.ValneVel.RuntimeException("onDecrypt but no encryptionHandler2");
			}
			return encryptionHandler2.decrypt(buf);
		default:
			throw new com.ValneVel.RuntimeException("Unexpected call to onDecrypt");
		}
	}

	/**
	 * Registers this object with its ReportHandler so parsed reports and decrypt requests come
	 * back here. Without an encryption handler, startCapture refuses to run.
	 */
	public Tablet() {
		reportHandler.addReportHandler(this);
		maxImageBlockSize = 0;
		tabletHandlers = new CopyOnWriteArrayList<ITabletHandler>();
		encryptionHandler = null;
		encryptionHandler2 = null;
		encryptionType = EncryptionType.Unknown;
		asymmetricKeySizeBytes = 0;
	}

	public Tablet(final IEncryptionHandler encryptionHandler) {
		this();
		this.encryptionHandler = encryptionHandler;
		this.encryptionHandler2 = null;
	}

	public Tablet(final IEncryptionHandler2 encryptionHandler2) {
		this();
		this.encryptionHandler = null;
		this.encryptionHandler2 = encryptionHandler2;
	}

	public Tablet(final IEncryptionHandler encryptionHandler, final IEncryptionHandler2 encryptionHandler2) {
		this();
		this.encryptionHandler = encryptionHandler;
		this.encryptionHandler2 = encryptionHandler2;
	}

	public IEncryptionHandler getEncryptionHandler() {
		return encryptionHandler;
	}

	/**
	 * Handlers can only be swapped while disconnected, because encryptionType and any agreed keys
	 * belong to the current connection.
	 */
	public void setEncryptionHandler(IEncryptionHandler encryptionHandler) throws RuntimeException {
		if(isConnected()) {
			throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler while connected");
		}
		this.encryptionHandler = encryptionHandler;
	}

	public IEncryptionHandler2 getEncryptionHandler2() {
		return encryptionHandler2;
	}

	public void setEncryptionHandler2(IEncryptionHandler2 encryptionHandler2) throws RuntimeException {
		if(isConnected()) {
			throw new com.ValneVel.RuntimeException("cannot set EncryptionHandler2 while connected");
		}
		this.encryptionHandler2 = encryptionHandler2;
	}

	/**
	 * Connects, sends protocol version 1 over TLS, then runs the common setup. Non-zero codes come
	 * from the interface or from openProtocol.
	 */
	public int tlsConnect(final TlsDevice tlsDevice) throws STUException {
		// Drops any previous connection and resets handler state before the new interface is
		// opened.
		disconnect();
		int e;
		final TlsInterface intf = new TlsInterface();
		e = intf.connect(tlsDevice, InterfaceTLS.ConnectOption.SSL);
		if(e == 0) {
			TlsProtocol tlsProt = new TlsProtocol(intf);
			try {
				tlsProt.sendProtocolVersion((short) 1);
			}
			catch(Throwable t) {
				intf.disconnect();
				throw t;
			}
			e = openProtocol(intf);
		}
		return e;
	}

	/**
	 * Returns the interface's own code if connecting fails; otherwise it returns openProtocol's
	 * code.
	 */
	public int usbConnect(final UsbDevice usbDevice, final boolean exclusiveLock) {
		disconnect();
		int e;
		final UsbInterface intf = new UsbInterface();
		e = intf.connect(usbDevice, exclusiveLock);
		if(e == 0) {
			e = openProtocol(intf);
		}
		return e;
	}

	public int serialConnect(final String fileName, final int baudRate, final boolean useCrc) {
		disconnect();
		int e;
		final SerialInterface intf = new SerialInterface();
		e = intf.connect(fileName, baudRate, useCrc);
		if(e == 0) {
			e = openProtocol(intf);
		}
		return e;
	}

	@Deprecated
	public int serialConnect(final String fileName, final boolean useCrc) {
		return serialConnect(fileName, 115200, useCrc);
	}

	/**
	 * Each call builds a new Protocol over TabletInterface, so raw commands sent through it clear
	 * this Tablet's session and keys.
	 */
	public Protocol getProtocol() {
		return new Protocol(new TabletInterface());
	}

	/**
	 * Tests only whether a protocol exists; isConnected also asks the interface whether its link
	 * is still up.
	 */
	public boolean isEmpty() {
		return protocol == null;
	}

	public boolean isConnected() {
		return protocol != null && protocol.getInterface().isConnected();
	}

	/**
	 * Can be called when not connected: the interface step is skipped, and the state is still
	 * cleared and the handlers reset. Failures while stopping the listener are ignored so that the
	 * reset always runs to the end.
	 */
	public void disconnect() {
		if(protocol != null) {
			protocol.getInterface().disconnect();
		}
		clear();

		protocol = null;
		status = null;
		encryptionType = EncryptionType.Unknown;
		asymmetricKeySizeBytes = 0;

		maxImageBlockSize = 0;

		if(interfaceHandler != null) {
			interfaceHandler.removeInterfaceHandler(this);
			try {
				interfaceHandler.stop();
			} catch(Throwable tt) {
			}
			interfaceHandler = null;
		}

		if(encryptionHandler != null) {
			encryptionHandler.reset();
		}

		if(encryptionHandler2 != null) {
			encryptionHandler2.reset();
		}
	}

	// -- Tablet-level interface stuff --
	public InterfaceQueue interfaceQueue() throws NotConnectedException {
		checkProtocol();
		return protocol.getInterface().interfaceQueue();
	}
	/**
	 * The first handler added while connected starts the listener; while disconnected,
	 * openProtocol starts it instead.
	 */
	public void addTabletHandler(ITabletHandler tabletHandler) {
		tabletHandlers.add(tabletHandler);
		if(interfaceHandler == null && protocol != null) {
			interfaceHandler = new InterfaceHandler(protocol.getInterface().interfaceQueue());
			interfaceHandler.addInterfaceHandler(this);
		}
	}
	/**
	 * Removing the last handler stops the listener; failures during stop are ignored.
	 */
	public void removeTabletHandler(ITabletHandler tabletHandler) {
		tabletHandlers.remove(tabletHandler);
		if(tabletHandlers.isEmpty() && interfaceHandler != null) {
			interfaceHandler.removeInterfaceHandler(this);
			try {
				interfaceHandler.stop();
			} catch(Throwable tt) {
			}
			interfaceHandler = null;
		}
	}
	public void queueNotifyAll() throws NotConnectedException {
		checkProtocol();
		protocol.getInterface().queueNotifyAll();
	}
	public boolean supportsWrite() throws NotConnectedException {
		checkProtocol();
		return protocol.getInterface().supportsWrite();
	}
	/**
	 * Replaces the cached table, which changes what isSupported and writeRomImage see, but not the
	 * maxImageBlockSize fixed at connect.
	 */
	public int[] getReportCountLengths() throws NotConnectedException, STUException {
		checkProtocol();
		reportCountLengths = protocol.getInterface().getReportCountLengths();
		return reportCountLengths;
	}
	public short getProductId() throws NotConnectedException, STUException {
		checkProtocol();
		return protocol.getInterface().getProductId();
	}
	/**
	 * With no table, every report counts as supported; otherwise a report is supported when its
	 * entry is non-zero.
	 */
	public boolean isSupported(final byte reportId) throws NotConnectedException {
		checkProtocol();
		return reportCountLengths == null || (reportCountLengths[reportIndex(reportId)] != 0);
	}
	// -- Tablet-level stuff --
	public Status getStatus() throws STUException {
		checkProtocol();
		status = protocol.getStatus();
		return status;
	}
	/**
	 * Clears the session first, because a reset ends any capture. Pauses 750 ms before reading
	 * status, and an interrupt becomes a TimeoutException that keeps the cause. encryptionType is
	 * kept.
	 */
	public void reset() throws STUException {
		clear();
		checkProtocol();
		protocol.setReset(ResetFlag.Software);
		try {
			Thread.sleep(750);
		}
		catch(InterruptedException e) {
			throw new TimeoutException("interrupted", e);
		}
		checkErrorCode();
	}
	public Information getInformation() throws STUException {
		checkProtocol();
		final Information ret = protocol.getInformation();
		checkErrorCode();
		return ret;
	}
	public final HidInformation getHidInformation() throws STUException {
		checkProtocol();
		checkSupported(ReportId.HidInformation);
		final HidInformation ret = protocol.getHidInformation();
		checkErrorCode();
		return ret;
	}
	public final byte getDefaultMode() throws STUException {
		checkProtocol();
		checkSupported(ReportId.DefaultMode);
		final byte ret = protocol.getDefaultMode();
		checkErrorCode();
		return ret;
	}
	/**
	 * Calls restore() inside the body so that restart errors surface here; the close() that
	 * follows then does nothing.
	 */
	public final void setDefaultMode(final DefaultMode defaultMode) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.DefaultMode, ProtocolHelper.OpDirection_Set)) {
			protocol.setDefaultMode(defaultMode);
			checkErrorCode();
			state.restore();
		}
	}
	public Capability getCapability() throws STUException {
		checkProtocol();
		final Capability ret = protocol.getCapability();
		checkErrorCode();
		return ret;
	}
	public int getUid() throws STUException {
		checkProtocol();
		final int ret = protocol.getUid();
		checkErrorCode();
		return ret;
	}
	public void setUid(final int uid) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.Uid, ProtocolHelper.OpDirection_Set)) {
			protocol.setUid(uid);
			checkErrorCode();
			state.restore();
		}
	}
	public String getUid2() throws STUException {
		checkProtocol();
		checkSupported(ReportId.Uid2);
		final String ret = protocol.getUid2();
		checkErrorCode();
		return ret;
	}
	public String getEserial() throws STUException {
		checkProtocol();
		checkSupported(ReportId.Eserial);
		final String ret = protocol.getEserial();
		checkErrorCode();
		return ret;
	}
	/**
	 * Sent without StateHandler, so a running capture is neither ended nor restarted around it.
	 */
	public void setClearScreenArea(final Rectangle rect) throws STUException {
		checkProtocol();
		checkSupported(ReportId.ClearScreenArea);
		protocol.setClearScreenArea(rect);
		checkErrorCode();
	}
	/**
	 * Splits the image into blocks of maxImageBlockSize, the size fixed at connect time.
	 */
	public void writeImageArea(final EncodingMode encodingMode, final Rectangle rect, final byte[] b) throws STUException {
		checkProtocol();
		checkSupported(ReportId.StartImageDataArea);
		try(final StateHandler state = new StateHandler(ReportId.StartImageDataArea, ProtocolHelper.OpDirection_Set)) {
			ProtocolHelper.writeImageArea(protocol, encodingMode, rect, maxImageBlockSize, b, retries, sleepBetweenRetries);
			checkErrorCode();
			state.restore();
		}
	}
	public PublicKey getHostPublicKey() throws STUException {
		checkProtocol();
		final PublicKey ret = protocol.getHostPublicKey();
		checkErrorCode();
		return ret;
	}
	public DevicePublicKey getDevicePublicKey() throws STUException {
		checkProtocol();
		final DevicePublicKey ret = protocol.getDevicePublicKey();
		checkErrorCode();
		return ret;
	}
	/**
	 * Restarts a capture ended by StateHandler, using the kind chosen when the capture was first
	 * started. v1 fetches the DH values again, since setDHprime and setDHbase reset the handler;
	 * v2 repeats only the per-session key exchange. Unknown or None cannot reach here through
	 * StateHandler, which sets its flag only while capturing.
	 */
	private void restartCapture(final int sessionId) throws STUException {
		switch(encryptionType) {
		case v1:
			initializeEncryption1();
			break;
		case v2:
			reinitializeEncryption2();
			break;
		default:
			throw new com.ValneVel.RuntimeException("unexpected restartCapture with invalid encryptionType setting");
		}
		// Decides from the cached status, which is last refreshed by a checkErrorCode call, and
		// polls only if that status forbids StartCapture.
		if(!ProtocolHelper.statusCanSend(status.getStatusCode(), ReportId.StartCapture, ProtocolHelper.OpDirection_Set)) {
			waitForStatusToSend(ReportId.StartCapture, ProtocolHelper.OpDirection_Set);
		}
		protocol.setStartCapture(sessionId);
		checkErrorCode();
		this.sessionId = sessionId;
		// Returns only once the device reports status code 2, or throws when the polls run out.
		ProtocolHelper.waitForStatus(protocol, (byte) 2, retries, sleepBetweenRetries);
	}
	/**
	 * Requires at least one encryption handler. It ends any capture the cached status shows,
	 * detects the encryption kind once per connection, runs the full key setup and then starts
	 * capture with the given id.
	 */
	public void startCapture(final int sessionId) throws STUException {
		checkProtocol();
		if(encryptionHandler == null && encryptionHandler2 == null) {
			throw new com.ValneVel.RuntimeException("cannot startCapture without an EncryptionHandler or EncryptionHandler2");
		}
		if(encryptionType == EncryptionType.None) {
			throw new NotSupportedException("ReportId.StartCapture");
		}
		// Any running capture is ended first, since new keys are negotiated below.
		if(status.getStatusCode() == 2) {
			this.sessionId = 0;
			protocol.setEndCapture();
			checkErrorCode();
		}
		// The encryption kind is detected once per connection. It is set to None first, so a
		// tablet that fails detection keeps failing fast at the check above until disconnect()
		// sets it back to Unknown. Report 80, where isSupported finds it, selects v2; it is also
		// the report getEncryptionStatus requires.
		if(encryptionType == EncryptionType.Unknown) {
			encryptionType = EncryptionType.None;
			if(isSupported(ReportId.EncryptionStatus)) {
				if(encryptionHandler2 == null) {
					throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler2 set");
				}
				encryptionType = EncryptionType.v2;
			}
			else {
				if(!ProtocolHelper.supportsEncryption(protocol)) {
					throw new NotSupportedException("startCapture");
				}
				if(encryptionHandler == null) {
					throw new NotSupportedException("Cannot call startCapture on this tablet without an encryptionHandler set");
				}
				encryptionType = EncryptionType.v1;
			}
		}
		// A fresh start always runs the full setup: the v2 type and parameter upload, or the v1 DH
		// fetch. restartCapture repeats only part of this for v2.
		if(encryptionType == EncryptionType.v2) {
			initializeEncryption2();
		}
		else {
			initializeEncryption1();
		}
		if(!ProtocolHelper.statusCanSend(status.getStatusCode(), ReportId.StartCapture, ProtocolHelper.OpDirection_Set)) {
			waitForStatusToSend(ReportId.StartCapture, ProtocolHelper.OpDirection_Set);
		}
		protocol.setStartCapture(sessionId);
		checkErrorCode();
		this.sessionId = sessionId;
		// Waits for status code 2 before returning, so the capture is confirmed as running.
		waitForStatus((byte) 2);
	}
	/**
	 * Acts only when the cached status shows a capture; if the cache is out of date, nothing is
	 * sent.
	 */
	public void endCapture() throws STUException {
		checkProtocol();
		if(status.getStatusCode() == 2) {
			this.sessionId = 0;
			protocol.setEndCapture();
			checkErrorCode();
		}
	}
	public DHprime getDHprime() throws STUException {
		checkProtocol();
		final DHprime ret = protocol.getDHprime();
		checkErrorCode();
		return ret;
	}
	/**
	 * Resets the v1 handler before the new prime is sent, so its old DH values are not used again.
	 * A capture that StateHandler ended is restarted with values fetched again from the device.
	 */
	public void setDHprime(final DHprime dhPrime) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.DHprime, ProtocolHelper.OpDirection_Set)) {
			if(encryptionHandler != null) {
				encryptionHandler.reset();
			}

			protocol.setDHprime(dhPrime);
			checkErrorCode();

			state.restore();
		}
	}
	public DHbase getDHbase() throws STUException {
		checkProtocol();
		final DHbase ret = protocol.getDHbase();
		checkErrorCode();
		return ret;
	}
	public void setDHbase(final DHbase dhBase) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.DHbase, ProtocolHelper.OpDirection_Set)) {
			if(encryptionHandler != null) {
				encryptionHandler.reset();
			}

			protocol.setDHbase(dhBase);
			checkErrorCode();

			state.restore();
		}
	}
	public void setClearScreen() throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.ClearScreen, ProtocolHelper.OpDirection_Set)) {
			protocol.setClearScreen();
			checkErrorCode();
			state.restore();
		}
	}
	public byte getInkingMode() throws STUException {
		checkProtocol();
		final byte ret = protocol.getInkingMode();
		checkErrorCode();
		return ret;
	}
	/**
	 * Sent with no StateHandler or wait.
	 */
	public void setInkingMode(final InkingMode inkingMode) throws STUException {
		checkProtocol();
		protocol.setInkingMode(inkingMode);
		checkErrorCode();
	}
	public InkThreshold getInkThreshold() throws STUException {
		checkProtocol();
		final InkThreshold ret = protocol.getInkThreshold();
		checkErrorCode();
		return ret;
	}
	public void setInkThreshold(final InkThreshold inkThreshold) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.InkThreshold, ProtocolHelper.OpDirection_Set)) {
			protocol.setInkThreshold(inkThreshold);
			checkErrorCode();
			state.restore();
		}
	}
	/**
	 * Block size comes from the value fixed at connect time.
	 */
	public void writeImage(final EncodingMode encodingMode, final byte[] buf) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.StartImageData, ProtocolHelper.OpDirection_Set)) {
			ProtocolHelper.writeImage(protocol, encodingMode, maxImageBlockSize, buf, retries, sleepBetweenRetries);
			checkErrorCode();
			state.restore();
		}
	}
	@Deprecated
	public void writeImage(final int encodingMode, final byte[] buf) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.StartImageData, ProtocolHelper.OpDirection_Set)) {
			ProtocolHelper.writeImage(protocol, encodingMode, buf, retries, sleepBetweenRetries);
			checkErrorCode();
			state.restore();
		}
	}
	/**
	 * Abandons an upload only if the cached status shows status code 1.
	 */
	public void endImageData() throws STUException {
		checkProtocol();
		if(status.getStatusCode() == 1) {
			protocol.setEndImageData(EndImageDataFlag.Abandon);
			checkErrorCode();
		}
	}
	public HandwritingThicknessColor getHandwritingThicknessColor() throws STUException {
		checkProtocol();
		checkSupported(ReportId.HandwritingThicknessColor);
		final HandwritingThicknessColor ret = protocol.getHandwritingThicknessColor();
		checkErrorCode();
		return ret;
	}
	public void setHandwritingThicknessColor(final HandwritingThicknessColor handwritingThicknessColor) throws STUException {
		checkProtocol();
		checkSupported(ReportId.HandwritingThicknessColor);
		protocol.setHandwritingThicknessColor(handwritingThicknessColor);
		checkErrorCode();
	}
	public int getBackgroundColor() throws STUException {
		checkProtocol();
		checkSupported(ReportId.BackgroundColor);
		final int ret = protocol.getBackgroundColor();
		checkErrorCode();
		return ret;
	}
	public void setBackgroundColor(final int color) throws STUException {
		checkProtocol();
		checkSupported(ReportId.BackgroundColor);
		protocol.setBackgroundColor(color);
		checkErrorCode();
	}
	public Rectangle getHandwritingDisplayArea() throws STUException {
		checkProtocol();
		checkSupported(ReportId.HandwritingDisplayArea);
		final Rectangle ret = protocol.getHandwritingDisplayArea();
		checkErrorCode();
		return ret;
	}
	public void setHandwritingDisplayArea(final Rectangle rect) throws STUException {
		checkProtocol();
		checkSupported(ReportId.HandwritingDisplayArea);
		protocol.setHandwritingDisplayArea(rect);
		checkErrorCode();
	}
	public int getBacklightBrightness() throws STUException {
		checkProtocol();
		checkSupported(ReportId.BacklightBrightness);
		final int ret = protocol.getBacklightBrightness();
		checkErrorCode();
		return ret;
	}
	public void setBacklightBrightness(final int backlight) throws STUException {
		checkProtocol();
		checkSupported(ReportId.BacklightBrightness);
		// Polls until the device accepts this report instead of using StateHandler, so a running
		// capture is not ended.
		waitForStatusToSend(ReportId.BacklightBrightness, ProtocolHelper.OpDirection_Set);
		protocol.setBacklightBrightness(backlight);
		checkErrorCode();
	}
	public int getScreenContrast() throws STUException {
		checkProtocol();
		checkSupported(ReportId.ScreenContrast);
		final int ret = protocol.getScreenContrast();
		checkErrorCode();
		return ret;
	}
	public void setScreenContrast(final int contrast) throws STUException {
		checkProtocol();
		checkSupported(ReportId.ScreenContrast);
		waitForStatusToSend(ReportId.ScreenContrast, ProtocolHelper.OpDirection_Set);
		protocol.setScreenContrast(contrast);
		checkErrorCode();
	}
	public byte getPenDataOptionMode() throws STUException {
		checkProtocol();
		checkSupported(ReportId.PenDataOptionMode);
		final byte ret = protocol.getPenDataOptionMode();
		checkErrorCode();
		return ret;
	}
	public void setPenDataOptionMode(final PenDataOptionMode penDataOptionMode) throws STUException {
		checkProtocol();
		checkSupported(ReportId.PenDataOptionMode);
		protocol.setPenDataOptionMode(penDataOptionMode);
		checkErrorCode();
	}
	public EncryptionStatus getEncryptionStatus() throws STUException {
		checkProtocol();
		checkSupported(ReportId.EncryptionStatus);
		final EncryptionStatus ret = protocol.getEncryptionStatus();
		checkErrorCode();
		return ret;
	}
	/**
	 * The Get direction is checked too, and the value read during the pause is returned only after
	 * the capture has been restored.
	 */
	public int getReportRate() throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.ReportRate, ProtocolHelper.OpDirection_Get)) {
			final int rate = protocol.getReportRate();
			checkErrorCode();
			state.restore();
			return rate;
		}
	}
	public void setReportRate(int rate) throws STUException {
		try(final StateHandler state = new StateHandler(ReportId.ReportRate, ProtocolHelper.OpDirection_Set)) {
			protocol.setReportRate(rate);
			checkErrorCode();
			state.restore();
		}
	}
	public void setRenderingMode(RenderingMode mode) throws STUException {
		// Checking support before building StateHandler means that an unsupported report never
		// ends a capture.
		checkSupported(ReportId.RenderingMode);
		try(final StateHandler state = new StateHandler(ReportId.RenderingMode, ProtocolHelper.OpDirection_Set)) {
			protocol.setRenderingMode(mode);
			checkErrorCode();
			state.restore();
		}
	}
	public byte getRenderingMode() throws STUException {
		checkSupported(ReportId.RenderingMode);
		try(final StateHandler state = new StateHandler(ReportId.RenderingMode, ProtocolHelper.OpDirection_Get)) {
			final byte mode = protocol.getRenderingMode();
			checkErrorCode();
			state.restore();
			return mode;
		}
	}
	public void setBootScreen(BootScreenFlag bootScreenFlag) throws STUException {
		checkSupported(ReportId.BootScreen);
		try(final StateHandler state = new StateHandler(ReportId.BootScreen, ProtocolHelper.OpDirection_Set)) {
			protocol.setBootScreen(bootScreenFlag);
			checkErrorCode();
			state.restore();
		}
	}
	public byte getBootScreen() throws STUException {
		checkSupported(ReportId.BootScreen);
		try(final StateHandler state = new StateHandler(ReportId.BootScreen, ProtocolHelper.OpDirection_Get)) {
			final byte mode = protocol.getBootScreen();
			checkErrorCode();
			state.restore();
			return mode;
		}
	}
	public void setOperationMode(OperationMode operationMode) throws STUException {
		checkSupported(ReportId.OperationMode);
		try(final StateHandler state = new StateHandler(ReportId.OperationMode, ProtocolHelper.OpDirection_Set)) {
			protocol.setOperationMode(operationMode);
			checkErrorCode();
			state.restore();
		}
	}
	public OperationMode getOperationMode() throws STUException {
		checkSupported(ReportId.OperationMode);
		try(final StateHandler state = new StateHandler(ReportId.OperationMode, ProtocolHelper.OpDirection_Get)) {
			final OperationMode mode = protocol.getOperationMode();
			checkErrorCode();
			state.restore();
			return mode;
		}
	}
	public void writeRomImage(RomStartImageData romStartImage, byte[] data) throws STUException {
		checkSupported(ReportId.RomStartImageData);
		try(final StateHandler state = new StateHandler(ReportId.RomStartImageData, ProtocolHelper.OpDirection_Set)) {
			// No table, or an image data block length of 3 or less, falls back to 253; otherwise,
			// for example, 64 gives 61.
			final int maxImageBlockSize = (reportCountLengths != null && reportCountLengths[ReportId.ImageDataBlock] > 3 ? reportCountLengths[ReportId.ImageDataBlock] - 3 : ProtocolHelper.defaultImageBlockSize);
			ProtocolHelper.writeRomImage(protocol, romStartImage, maxImageBlockSize, data, retries, sleepBetweenRetries);
			checkErrorCode();
			state.restore();
		}
	}
	public void setRomImageHash(byte operationModeType, boolean imageType, byte imageNumber) throws STUException {
		checkSupported(ReportId.RomImageHash);
		try(final StateHandler state = new StateHandler(ReportId.RomImageHash, ProtocolHelper.OpDirection_Set)) {
			protocol.setRomImageHash(operationModeType, imageType, imageNumber);
			checkErrorCode();
			state.restore();
		}
	}
	public RomImageHash getRomImageHash() throws STUException {
		checkSupported(ReportId.RomImageHash);
		try(final StateHandler state = new StateHandler(ReportId.RomImageHash, ProtocolHelper.OpDirection_Get)) {
			final RomImageHash hash = protocol.getRomImageHash();
			checkErrorCode();
			state.restore();
			return hash;
		}
	}
	public void setRomImageDelete(byte romImageDeleteMode, boolean imageType, byte imageNumber) throws STUException {
		checkSupported(ReportId.RomImageDelete);
		try(final StateHandler state = new StateHandler(ReportId.RomImageDelete, ProtocolHelper.OpDirection_Set)) {
			protocol.setRomImageDelete(romImageDeleteMode, imageType, imageNumber);
			checkErrorCode();
			state.restore();
		}
	}
	public Rectangle getCurrentImageArea() throws STUException {
		checkSupported(ReportId.CurrentImageArea);
		try(final StateHandler state = new StateHandler(ReportId.CurrentImageArea, ProtocolHelper.OpDirection_Get)) {
			final Rectangle area = protocol.getCurrentImageArea();
			checkErrorCode();
			state.restore();
			return area;
		}
	}
	public void setRomImageDisplay(byte operationModeType, boolean imageType, byte imageNumber) throws STUException {
		checkSupported(ReportId.RomImageDisplay);
		try(final StateHandler state = new StateHandler(ReportId.RomImageDisplay, ProtocolHelper.OpDirection_Set)) {
			protocol.setRomImageDisplay(operationModeType, imageType, imageNumber);
			checkErrorCode();
			state.restore();
		}
	}

	@Override
	public void onReport(final Report report) {
		byte[] buf = null;
		try {
			buf = report.getReport();
		}
		catch(STUException e) {
			onGetReportException(e);
		}
		if(buf != null) {
			buf = reportHandler.handleReport(buf, isTls);
			if(buf != null) {
				onUnhandledReportData(buf);
			}
		}
	}
	// IReportHandler::onPenData
	@Override
	public void onPenData(final PenData penData) {
		// Each handler is called in turn; anything it throws is swallowed so the remaining
		// handlers still receive the data.
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onPenData(penData);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onPenDataOption
	@Override
	public void onPenDataOption(final PenDataOption penData) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onPenDataOption(penData);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onPenDataEncrypted
	@Override
	public void onPenDataEncrypted(final PenDataEncrypted penData) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onPenDataEncrypted(penData);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onPenDataEncryptedOption
	@Override
	public void onPenDataEncryptedOption(PenDataEncryptedOption penData) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onPenDataEncryptedOption(penData);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onPenDataTimeCountSequence
	@Override
	public void onPenDataTimeCountSequence(final PenDataTimeCountSequence penData) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onPenDataTimeCountSequence(penData);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onPenDataTimeCountSequenceEncrypted
	@Override
	public void onPenDataTimeCountSequenceEncrypted(final PenDataTimeCountSequenceEncrypted penData) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onPenDataTimeCountSequenceEncrypted(penData);
			}
			catch(final Throwable ignore) {
			}
		}
	}

	// IReportHandler::onEventDataPinPad
	@Override
	public void onEventDataPinPad(final EventDataPinPad data) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onEventDataPinPad(data);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onEventDataKeyPad
	@Override
	public void onEventDataKeyPad(final EventDataKeyPad data) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onEventDataKeyPad(data);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onEventDataSignature
	@Override
	public void onEventDataSignature(final EventDataSignature data) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onEventDataSignature(data);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onEventDataPinPadEncrypted
	@Override
	public void onEventDataPinPadEncrypted(final EventDataPinPadEncrypted data) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onEventDataPinPadEncrypted(data);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onEventDataKeyPadEncrypted
	@Override
	public void onEventDataKeyPadEncrypted(final EventDataKeyPadEncrypted data) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onEventDataKeyPadEncrypted(data);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	// IReportHandler::onEventDataSignatureEncrypted
	@Override
	public void onEventDataSignatureEncrypted(final EventDataSignatureEncrypted data) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onEventDataSignatureEncrypted(data);
			}
			catch(final Throwable ignore) {
			}
		}
	}

	// IReportHandler::onDevicePublicKey
	@Override
	public void onDevicePublicKey(final DevicePublicKey publicKey) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onDevicePublicKey(publicKey);
			}
			catch(final Throwable ignore) {
			}
		}
	}

	// IReportHandler::onEncryptionStatus
	@Override
	public void onEncryptionStatus(final EncryptionStatus encryptionStatus) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onEncryptionStatus(encryptionStatus);
			}
			catch(final Throwable ignore) {
			}
		}
	}

	/**
	 * Fans out read failures the same way, each handler guarded against the others' exceptions.
	 */
	public void onGetReportException(final STUException e) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				tabletHandler.onGetReportException(e);
			}
			catch(final Throwable ignore) {
			}
		}
	}
	public void onUnhandledReportData(final byte[] buf) {
		for(ITabletHandler tabletHandler : tabletHandlers) {
			try {
				// Each handler gets its own copy, so changes one handler makes to the array are
				// not seen by the next.
				tabletHandler.onUnhandledReportData(buf.clone());
			}
			catch(final Throwable ignore) {
			}
		}
	}
}
