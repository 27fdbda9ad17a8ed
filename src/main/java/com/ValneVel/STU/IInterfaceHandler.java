/*
 * Single-method callback that is given each Report object.
 */
package com.ValneVel.STU;

public interface IInterfaceHandler
{
	public void onReport(Report report);
}
