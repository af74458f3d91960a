package com.garderen.oms.client.beans;

/**
 *
 * Bean wrapper for segments
 *
 */
public interface ISegment
{
	/**
	 *
	 * Get the name of a segment.
	 *
	 * @return a String containing the segment name
	 *
	 */
	public String getName()
		throws OMSException;

	/**
	 *
	 * Get the ID of a segment.
	 *
	 * @return a long value representing the segment id
	 *
	 */
	public long getId()
		throws OMSException;

}
