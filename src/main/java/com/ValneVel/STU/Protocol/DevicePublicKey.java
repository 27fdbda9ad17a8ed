/*
 * PublicKey subtype that Protocol.decodeDevicePublicKey builds from 16 report bytes.
 */
package com.ValneVel.STU.Protocol;

public class DevicePublicKey
extends PublicKey
{

	public DevicePublicKey(final PublicKey publicKey)
	{
		super(publicKey);
	}

}
