package com.ValneVel.STU;

/**
 * A tablet reached over TLS; TlsInterface.connect dispatches on the platform's kind.
 */
public abstract class TlsDevice
{
}
