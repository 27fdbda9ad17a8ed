/*
 * USB vendor id, product id and device release, read as signed shorts from a 7-byte report. An id
 * above 0x7FFF comes back negative, so mask it with 0xFFFF before printing.
 */
package com.ValneVel.STU.Protocol;

public class HidInformation
{
	private final short idVendor;
	private final short idProduct;
	private final short bcdDevice;

	public HidInformation(final short idVendor, final short idProduct, final short bcdDevice)
	{
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.bcdDevice = bcdDevice;
	}

	public final short getIdVendor() {return this.idVendor;}
	public final short getIdProduct() {return this.idProduct;}
	public final short getBcdDevice() {return this.bcdDevice;}
}
