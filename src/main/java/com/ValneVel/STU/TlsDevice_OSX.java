/*
 * TlsDevice subtype that adds no fields or methods of its own.
 */
package com.ValneVel.STU;

public final class TlsDevice_OSX
extends TlsDevice
{
}
