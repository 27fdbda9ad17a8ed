/*
 * Holds the slide show settings that OperationMode packs into its data block. The slide numbers
 * are kept in a fixed array of ten entries.
 */
package com.ValneVel.STU.Protocol;

public class OperationMode_SlideShow
{
	private final int maxNumberOfSlides = 10;
	private final byte workingMode;
	private final byte numberOfSlides;
	private final byte[] slideNumber;
	private final int interval;
	
	public OperationMode_SlideShow(final byte workingMode, final byte numberOfSlides, final byte[] slideNumber, final int interval)
	{
		// Accepts up to ten slide numbers and copies them to the front of the array, leaving the
		// rest at 0; for example, {4,7} becomes {4,7,0,0,0,0,0,0,0,0}. numberOfSlides is stored
		// exactly as passed.
		if ((slideNumber != null) && (slideNumber.length <= this.maxNumberOfSlides))
		{
			this.workingMode = workingMode;
			this.slideNumber = new byte[this.maxNumberOfSlides];
			this.numberOfSlides = numberOfSlides;
			this.interval = interval;
			// Copies from the caller's array, so later changes to that array do not affect this
			// object.
			System.arraycopy(slideNumber, 0, this.slideNumber, 0, slideNumber.length);
		}
		else
		{
			throw new java.lang.IllegalArgumentException("invalid slideNumber");
		}
	}
	
	public final byte getWorkingMode() {return this.workingMode;}
	public final byte[] getSlideNumber() {return this.slideNumber;}
	public final byte getNumberOfSlides() {return this.numberOfSlides;}
	public final int getInterval() {return this.interval;}
}
