package com.garderen.oms.client.beans;

/**
 * Exception for a bad argument to an OMS function.
 *
 */
public class InvalidArgException extends OMSException
{
	/** useful messages */
	public static final String NULLARGUMENT = ": must not be null";
	/**
	 * These constants are suffixes for the two-argument constructor. new
	 * InvalidArgException("values", NULLARGUMENT) gives "values: must not be null".
	 */
	public static final String EMPTYARRAY = ": must have at least on element";
	public static final String NOTFOUND = ": not found";

	/**
	 * Construct an invalid argument exception
	 */
	public InvalidArgException()
	{

	}

	/**
	 * Construct an invalid argument exception given a message
	 *
	 * @param msg  exception message
	 *
	 */
	public InvalidArgException(String msg)
	{
		super(msg);
	}
	
	/**
	 * Construct an invalid argument exception given a message prefix and suffix
	 *
	 * @param prefix  name of the parameter in error
	 *
	 * @param msg  exception message
	 *
	 */
	public InvalidArgException(String prefix, String msg)
	{
		// The parts are joined with no separator, so the suffix must supply its own ": ".
		super(prefix + msg);
	}
}
