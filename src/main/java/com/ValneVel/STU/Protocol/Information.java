/*
 * Model name and firmware version from the 12-byte information report. The name is at most 9 ASCII
 * characters, cut at the first zero byte; the version bytes are signed, so mask with 0xFF to print
 * values above 127.
 */
package com.ValneVel.STU.Protocol;

public class Information
{
	private final String modelName;
	private final byte firmwareMajorVersion;
	private final byte firmwareMinorVersion;

	public Information(final String modelName, final byte firmwareMajorVersion, final byte firmwareMinorVersion)
	{
		this.modelName = modelName;
		this.firmwareMajorVersion = firmwareMajorVersion;
		this.firmwareMinorVersion = firmwareMinorVersion;
	}

	public final String getModelName() {return this.modelName;}
	public final byte getFirmwareMajorVersion() {return this.firmwareMajorVersion;}
	public final byte getFirmwareMinorVersion() {return this.firmwareMinorVersion;}
}
