/*
 * Carries the packet id and feature report id of a send; waitForReturn uses it for its timeout
 * message, and clone builds a new instance from both unchanging fields.
 */
package com.ValneVel.STU.Protocol;

/**
 * Which TLS packet, and for the legacy get and set which feature report, a send carried.
 */
public final class SendHint
implements Cloneable
{
	private final short packetId;
	private final byte featureReportId;

	public SendHint(final short packetId, final byte featureReportId)
	{
		this.packetId = packetId;
		this.featureReportId = featureReportId;
	}

	@Override
	public SendHint clone()
	{
		return new SendHint(this.packetId, this.featureReportId);
	}

	public final short getPacketId() {return this.packetId;}
	public final byte getFeatureReportId() {return this.featureReportId;}
}
