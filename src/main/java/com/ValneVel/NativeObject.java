/*
 * Binds a native handle to a Java object's lifetime: the constructor allocates the handle and
 * finalization releases it.
 */
package com.ValneVel;

/**
 * Base of the classes backed by the native driver. The driver keeps its handle in nativeObject;
 * create() makes it when the object is constructed and free() releases it.
 */
public abstract class NativeObject
{
	protected long nativeObject;

	protected NativeObject()
	{
		// Runs before any subclass field initializers, so create() must not depend on subclass
		// fields.
		this.create();
	}

	protected abstract void create();

	protected abstract void free();

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize()
	throws java.lang.Throwable
	{
		try
		{
			this.free();
		}
		finally
		{
			// Sits in finally so the superclass still finalizes even if free() throws.
			super.finalize();
		}
	}
}
