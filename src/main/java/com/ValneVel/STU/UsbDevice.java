/*
 * Describes one USB tablet by its device path and USB identifiers; instances come only from the
 * native getUsbDevices, because the constructor is private.
 */
package com.ValneVel.STU;

/**
 * A tablet attached over USB; getUsbDevices() lists them, filled in by the native driver.
 */
public final class UsbDevice
{
	/**
	 * Loads the native library on class initialization, before getUsbDevices can run.
	 */
	static
	{
		System.loadLibrary("wgssSTU");
	}

	private final String	fileName;
	private final short		idVendor;
	private final short		idProduct;
	private final short		bcdDevice;

	/**
	 * Only native code calls this, so each field holds what the driver reported.
	 */
	private UsbDevice(final String fileName, final short idVendor, final short idProduct, final short bcdDevice)
	{
		this.fileName = fileName;
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.bcdDevice = bcdDevice;
	}

	public final String getFileName() {return this.fileName;}
	public final short getIdVendor() {return this.idVendor;}
	public final short getIdProduct() {return this.idProduct;}
	public final short getBcdDevice() {return this.bcdDevice;}

	public static native UsbDevice[] getUsbDevices();
}
