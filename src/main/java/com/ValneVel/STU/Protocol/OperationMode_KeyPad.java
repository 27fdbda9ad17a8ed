/*
 * Immutable holder of the key pad mode's screenSelect and idAfterSelect bytes, stored as given
 * with no range checks.
 */
package com.ValneVel.STU.Protocol;

public class OperationMode_KeyPad
{
	private final byte screenSelect;
	private final byte idAfterSelect;

	public OperationMode_KeyPad(final byte screenSelect, final byte idAfterSelect)
	{
		this.screenSelect = screenSelect;
		this.idAfterSelect = idAfterSelect;
	}

	public final byte getScreenSelect() {return this.screenSelect;}
	public final byte getIdAfterSelect() {return this.idAfterSelect;}
}
