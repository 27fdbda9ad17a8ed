/*
 * Callback set driven by the report decoder, with one method for each decoded pen or event format
 * plus the device key and encryption status. onDecrypt is the only method that returns a value;
 * the decoder depends on it to turn encrypted payloads into bytes it can parse.
 */
package com.ValneVel.STU.Protocol;

/**
 * Receives what ReportHandler decodes; onDecrypt turns an encrypted 16-byte block into plain
 * bytes.
 */
public interface IReportHandler
{
	/**
	 * Every format gets its own method even where its type extends PenData, so each implementation
	 * decides per format what to do.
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
	/**
	 * Must return plain bytes in the same layout the encrypted payload would have had unencrypted.
	 */
	public byte[] onDecrypt(byte[] data);
}
