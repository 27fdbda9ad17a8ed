package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceTLS;
import com.ValneVel.STU.STUException;

/**
 * Provides access to Out-Of-Band TLS commands.
 */
public final class TlsProtocolOOB {

	/**
	 * These helpers are the same as in TlsProtocol, and OOB report fields are also read and
	 * written most significant byte first.
	 */
	private static final byte lowestByte(int n) { return (byte)(n & 0xFF); }
	private static final byte secondByte(int n) { return (byte)((n >> 8) & 0xFF); }
	private static final byte thirdByte(int n) { return (byte)((n >> 16) & 0xFF); }
	private static final byte highestByte(int n) { return (byte)((n >> 24) & 0xFF); }

	private static final int toUnsigned(byte n) { return n & 0xFF; }
	private static final int toUnsignedShort(byte highestByte, byte lowestByte) {
		return
			toUnsigned(highestByte) << 8 |
			toUnsigned(lowestByte);
	}
	private static final int toUnsignedInt(byte highestByte, byte secondByte, byte thirdByte, byte lowestByte) {
		return
			toUnsigned(highestByte) << 24 |
			toUnsigned(secondByte) << 16 |
			toUnsigned(thirdByte) << 8 |
			toUnsigned(lowestByte);
	}

	private static final short toShort(byte highestByte, byte lowestByte) { return (short)(toUnsignedShort(highestByte, lowestByte) & 0xFFFF); }

	private InterfaceTLS intf;

	/**
	 * Initializes TlsProtocolOOB using the provided interface.
	 * <p>The interface should have exclusive access to the STU device.</p>
	 * @param i an interface connected to an STU device
	 */
	public TlsProtocolOOB(InterfaceTLS i)
	{
		intf = i;
	}

	/**
	 * Gets the interface used to communicate with the device.
	 * @return an interface connected to an STU device
	 */
	public InterfaceTLS getInterface()
	{
		return intf;
	}

	/**
	 * Sets the interface used to communicate with the device.
	 * <p>The interface should have exclusive access to the STU device.</p>
	 * @param i an interface connected to an STU device
	 */
	public void setInterface(InterfaceTLS i)
	{
		intf = i;
	}

	/**
	 * Provides access to the Out-Of-Band report identifiers.
	 */
	public static abstract class ReportId {
		public static final byte Descriptor = 0x01;
		public static final byte Status = 0x02;
		public static final byte Reset = 0x03;
		public static final byte FactoryResetKey = 0x0E;
		public static final byte FactoryReset = 0x0F;
		public static final byte FirmwareUpdate = (byte)0x80;
		public static final byte ReportSizeCollection = (byte)0xFF;
	}

	/**
	 * Describes the device.
	 */
	public static class Descriptor
	{
		private final int descriptorFlags;
		private final short idVendor;
		private final short idProduct;
		private final short firmwareRevisionMajor;
		private final short firmwareRevisionMinor;
		private final String modelName;

		/**
		 * Creates a new instance of Descriptor.
		 * @param descriptorFlags bit mask of feature modes
		 * @param idVendor constants
		 * @param idProduct combined with idVendor determines the device
		 * @param firmwareRevisionMajor major version
		 * @param firmwareRevisionMinor minor version
		 * @param modelName a human-readable model name
		 */
		public Descriptor(int descriptorFlags, short idVendor, short idProduct, short firmwareRevisionMajor, short firmwareRevisionMinor, String modelName)
		{
			this.descriptorFlags = descriptorFlags;
			this.idVendor = idVendor;
			this.idProduct = idProduct;
			this.firmwareRevisionMajor = firmwareRevisionMajor;
			this.firmwareRevisionMinor = firmwareRevisionMinor;
			this.modelName = modelName;
		}

		/**
		 * Gets the bit mask of feature modes.
		 * @return the bit mask of feature modes
		 */
		public final int getDescriptorFlags() { return descriptorFlags; }
		/**
		 * Gets the idVendor constant.
		 * @return the idVendor constant
		 */
		public final short getIdVendor() { return idVendor; }
		/**
		 * Gets the idProduct constant, combined with idVendor this determines the device.
		 * @return the idProduct constant, combined with idVendor determines the device
		 */
		public final short getIdProduct() { return idProduct; }
		/**
		 * Gets the major component of the firmware revision.
		 * @return the major component of the firmware revision
		 */
		public final short getFirmwareRevisionMajor() { return firmwareRevisionMajor; }
		/**
		 * Gets the minor component of the firmware revision.
		 * @return the minor component of the firmware revision
		 */
		public final short getFirmwareRevisionMinor() { return firmwareRevisionMinor; }
		/**
		 * Gets the human-readable model name.
		 * @return the human-readable model name
		 */
		public final String getModelName() { return modelName; }
	}

	public static class Status {
		private final short oobStatus;
		private final int oobExtendedStatus;

		public Status(short oobStatus, int oobExtendedStatus)
		{
			this.oobStatus = oobStatus;
			this.oobExtendedStatus = oobExtendedStatus;
		}

		/**
		 * Gets the status of the firmware.
		 * @return the status of the firmware
		 */
		public final short getOobStatus() { return oobStatus; }
		/**
		 * Gets the extended status of the firmware.
		 * @return the extended status of the firmware
		 */
		public final int getOobExtendedStatus() { return oobExtendedStatus; }
	}

	public enum ResetFlag {
		Connection((byte)0x00),
		Software((byte)0x01),
		Hardware((byte)0x02),
		;
		private final byte value;

		ResetFlag(byte value)
		{
			this.value = value;
		}

		public final byte getValue() { return value; }
	}

	//
	// Device descriptor information.
	//

	/**
	 * Gets the device descriptor.
	 */
	public final Descriptor getDescriptor()
		throws STUException
	{
		// Byte 0 selects the report. The fields are read back from this same 26-byte array after
		// getOOB returns.
		byte[] report = new byte[] { ReportId.Descriptor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		intf.getOOB(report);
		StringBuilder modelName = new StringBuilder();
		// The model name is at most 7 bytes from offset 15 and stops at the first zero. Each byte
		// becomes a char from 0 to 255, so "STU" followed by 0 gives "STU". Bytes 13 and 14 are
		// not read.
		for (int i=0; i<7; ++i)
		{
			if (report[15+i] == 0)
			{
				break;
			}
			modelName.append((char)toUnsigned(report[15+i]));
		}
		// The vendor, product and firmware fields are signed shorts, so values above 0x7FFF read
		// as negative unless masked with 0xFFFF.
		return new Descriptor(
			toUnsignedInt(report[1], report[2], report[3], report[4]),
			toShort(report[5], report[6]),
			toShort(report[7], report[8]),
			toShort(report[9], report[10]),
			toShort(report[11], report[12]),
			modelName.toString()
			);
	}

	/**
	 * Get the OOB status.
	 */
	public final Status getStatus()
		throws STUException
	{
		// A 16-bit status sits in bytes 1-2 and a 32-bit extended status in bytes 3-6.
		byte[] report = new byte[] { ReportId.Status, 0, 0, 0, 0, 0, 0 };
		intf.getOOB(report);
		return new Status(
			toShort(report[1], report[2]),
			toUnsignedInt(report[3], report[4], report[5], report[6])
			);
	}

	//
	// Factory reset / firmware update.
	//

	public final int getFactoryReset()
		throws STUException
	{
		byte[] report = new byte[] { ReportId.FactoryReset, 0, 0, 0, 0 };
		intf.getOOB(report);
		// The four bytes after the report id are read back most significant first.
		return toUnsignedInt(report[1], report[2], report[3], report[4]);
	}

	public final void setFactoryReset(int key)
		throws STUException
	{
		// The key follows the report id most significant byte first, making a 5-byte report.
		// setFirmwareUpdate uses the same layout.
		byte[] report = new byte[] { ReportId.FactoryReset, highestByte(key), thirdByte(key), secondByte(key), lowestByte(key) };
		intf.setOOB(report);
	}

	public final void setFirmwareUpdate(int key)
		throws STUException
	{
		byte[] report = new byte[] { ReportId.FirmwareUpdate, highestByte(key), thirdByte(key), secondByte(key), lowestByte(key) };
		intf.setOOB(report);
	}

	//
	// Reset.
	//

	/**
	 * Performs a reset.
	 */
	public final void setReset(ResetFlag flags)
		throws STUException
	{
		// The reset kind is sent as the single byte after the report id.
		byte[] report = new byte[] { ReportId.Reset, flags.getValue() };
		intf.setOOB(report);
	}

	//
	// Reports used to calculate buffer sizes.
	//

	/**
	 * Returns an array of report lengths (in bytes), indexed by report identifier.
	 */
	public final int[] getReportSizeCollection()
		throws STUException
	{
		// The 512 bytes hold 256 two-byte entries, one for each report id from 0 to 255.
		byte[] report = new byte[512];
		report[0] = ReportId.ReportSizeCollection;
		// Here the array that getOOB returns is used, and the loop below reads up to index 511 of
		// it.
		report = intf.getOOB(report);
		int[] lengths = new int[256];
		// Entry 0 is always 0, because bytes 0 and 1 are never read as a size. Entry i comes from
		// bytes 2i and 2i+1, so id 0x02 uses bytes 4 and 5.
		lengths[0] = 0;
		for (int i=1; i<=255; ++i)
		{
			lengths[i] = toUnsignedShort(report[0+i*2], report[1+i*2]);
		}
		return lengths;
	}
}
