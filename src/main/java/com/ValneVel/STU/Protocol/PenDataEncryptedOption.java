/*
 * Adds two option shorts, read at offsets 16 and 18, after the 16 bytes of the encrypted pair.
 */
package com.ValneVel.STU.Protocol;

public class PenDataEncryptedOption
extends PenDataEncrypted
{
	private final short option1;
	private final short option2;

	public PenDataEncryptedOption(final PenDataEncrypted penDataEncrypted, final short option1, final short option2)
	{
		super(penDataEncrypted);
		this.option1 = option1;
		this.option2 = option2;
	}

	public final short getOption1() {return this.option1;}
	public final short getOption2() {return this.option2;}
}
