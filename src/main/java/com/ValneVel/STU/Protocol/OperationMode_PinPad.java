/*
 * Immutable holder of the pin pad mode's seven raw byte settings, stored exactly as the
 * constructor receives them. Every getter returns the signed byte unchanged, so a value above 127
 * reads as negative unless masked.
 */
package com.ValneVel.STU.Protocol;

public class OperationMode_PinPad
{
	private final byte screenSelect;
	private final byte pinBypass;
	/**
	 * The digit-count bounds are stored independently of each other; callers keep minDigit at or
	 * below maxDigit.
	 */
	private final byte minDigit;
	private final byte maxDigit;
	private final byte numberHiddenMode;
	/**
	 * Ids used after the enter and cancel actions, each stored as one raw byte.
	 */
	private final byte idAfterEnter;
	private final byte idAfterCancel;

	public OperationMode_PinPad(final byte screenSelect, final byte pinBypass, final byte minDigit, final byte maxDigit, final byte numberHiddenMode, final byte idAfterEnter, final byte idAfterCancel)
	{
		this.screenSelect = screenSelect;
		this.pinBypass = pinBypass;
		this.minDigit = minDigit;
		this.maxDigit = maxDigit;
		this.numberHiddenMode = numberHiddenMode;
		this.idAfterEnter = idAfterEnter;
		this.idAfterCancel = idAfterCancel;
	}

	public final byte getScreenSelect() {return this.screenSelect;}
	public final byte getPinBypass() {return this.pinBypass;}
	public final byte getMinDigit() {return this.minDigit;}
	public final byte getMaxDigit() {return this.maxDigit;}
	public final byte getNumberHiddenMode() {return this.numberHiddenMode;}
	public final byte getIdAfterEnter() {return this.idAfterEnter;}
	public final byte getIdAfterCancel() {return this.idAfterCancel;}
}
