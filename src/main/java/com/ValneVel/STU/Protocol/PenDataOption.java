/*
 * A pen sample plus the option short that follows its six bytes, at offset 6.
 */
package com.ValneVel.STU.Protocol;

public class PenDataOption
extends PenData
{
	private final short option;

	public PenDataOption(final PenData penData, final short option)
	{
		super(penData);
		this.option = option;
	}

	public final short getOption() {return this.option;}
}
