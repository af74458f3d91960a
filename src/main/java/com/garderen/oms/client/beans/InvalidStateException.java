package com.garderen.oms.client.beans;

/**
 * Exception for an object in an invalid state.
 *
 */
public class InvalidStateException extends OMSException
{
	/** useful messages */
	public static final String NOTINTEMPLATEMETADATA = ": not found in template meta data";
	/**
	 * Suffix for the two-argument constructor. Client uses ("IClient", UNEXPECTEDNULL), giving
	 * "IClient: unexpected null pointer".
	 */
	public static final String UNEXPECTEDNULL = ": unexpected null pointer";
	/**
	 * These two lack a leading ": ". With a prefix they are joined directly to it with no
	 * separator.
	 */
	public static final String NOTABLEASSOCIATED = "no table associated with template";
	public static final String UNKNOWNDATATYPE = "unknown data type";

	/**
	 * Construct an invalid state exception
	 */
	public InvalidStateException()
	{

	}

	/**
	 * Construct an invalid state exception given a message
	 *
	 * @param msg  exception message
	 *
	 */
	public InvalidStateException(String msg)
	{
		super(msg);
	}

	/**
	 * Construct an invalid state exception given a message
	 *
	 * @param prefix  name of the object in a bad state
	 *
	 * @param msg  exception message
	 *
	 */
	public InvalidStateException(String prefix, String msg)
	{
		// Plain concatenation. A null prefix yields the text "null" before the message.
		super(prefix + msg);
	}
}
