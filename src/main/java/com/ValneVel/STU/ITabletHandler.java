/*
 * Callback contract covering everything a tablet can deliver: failed reads, unrecognised report
 * bytes, every plain and encrypted pen data format, pin pad, key pad and signature events, and the
 * device key and encryption status. Its pen and event methods match IReportHandler's, with
 * onDecrypt left out and the two error and raw-data callbacks added. Implementers must define all
 * sixteen methods; PenExample leaves the ones it does not need empty.
 */
package com.ValneVel.STU;

import com.ValneVel.STU.Protocol.DevicePublicKey;
import com.ValneVel.STU.Protocol.EncryptionStatus;
import com.ValneVel.STU.Protocol.EventDataKeyPad;
import com.ValneVel.STU.Protocol.EventDataKeyPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataPinPad;
import com.ValneVel.STU.Protocol.EventDataPinPadEncrypted;
import com.ValneVel.STU.Protocol.EventDataSignature;
import com.ValneVel.STU.Protocol.EventDataSignatureEncrypted;
import com.ValneVel.STU.Protocol.PenData;
import com.ValneVel.STU.Protocol.PenDataEncrypted;
import com.ValneVel.STU.Protocol.PenDataEncryptedOption;
import com.ValneVel.STU.Protocol.PenDataOption;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequence;
import com.ValneVel.STU.Protocol.PenDataTimeCountSequenceEncrypted;

/**
 * The caller's handler for what the tablet sends; Tablet calls it on the AWT event thread.
 */
public interface ITabletHandler
{
	/**
	 * Receives a failed read as an exception object, so the failure reaches the caller here rather
	 * than being thrown.
	 */
	public void onGetReportException(STUException e);
	/**
	 * Gets the report's bytes as raw data when no typed callback applies to them.
	 */
	public void onUnhandledReportData(byte[] data);
	/**
	 * The option and time-count formats extend PenData but still have methods of their own below.
	 */
	public void onPenData(PenData penData);
	public void onPenDataOption(PenDataOption penDataOption);
	public void onPenDataEncrypted(PenDataEncrypted penDataEncrypted);
	public void onPenDataEncryptedOption(PenDataEncryptedOption penDataEncryptedOption);
	public void onPenDataTimeCountSequence(PenDataTimeCountSequence penDataTimeCountSequence);
	public void onPenDataTimeCountSequenceEncrypted(PenDataTimeCountSequenceEncrypted penDataTimeCountSequenceEncrypted);
	public void onEventDataPinPad(EventDataPinPad eventData);
	public void onEventDataKeyPad(EventDataKeyPad eventData);
	public void onEventDataSignature(EventDataSignature eventData);
	public void onEventDataPinPadEncrypted(EventDataPinPadEncrypted eventData);
	public void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted eventData);
	public void onEventDataSignatureEncrypted(EventDataSignatureEncrypted eventData);
	public void onDevicePublicKey(DevicePublicKey devicePublicKey);
	public void onEncryptionStatus(EncryptionStatus encryptionStatus);
}
