package com.garderen.oms.client.beans;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception for OMS-related errors.
 *
 */
public class OMSException extends Exception
{
	/**
	 * The root cause is kept only here and never passed to the superclass. getCause() stays null,
	 * and only the overridden printStackTrace methods show the cause.
	 */
	Exception mException = null;

	public static final String OMSNOTCONFIG =
		"The OMS is not configured for this CDS.";

	/**
	 * Construct an OMS exception.
	 */
	public OMSException()
	{
	}

	/**
	 * Construct a new OMS exception given a specified detail message.
	 */
	public OMSException(String msg)
	{
		super(msg);
	}

	/**
	 * Construct a new OMS execption given another exception as the root cause.
	 */
	public OMSException(Exception rootEx)
	{
		// rootEx must not be null, because its message is read here. The root's message becomes
		// this exception's message.
		super(rootEx.getMessage());
		// keep the root cause so its stack trace can be printed
		mException = rootEx;
	}

	/**
	 * Construct a new OMS execption given another exception as the root cause.
	 *
	 * @param msg  explain the exception
	 *
	 * @param rootEx  root cause for the exception
	 *
	 */
	public OMSException(String msg, Exception rootEx)
	{
		super(msg);
		// keep the root cause so its stack trace can be printed
		mException = rootEx;
	}

    /**
     *	print this exception followed by the stack trace of the root cause,
     *	if there is one.
     */
	public void printStackTrace()
	{
		if(mException != null)
		{
			// When a root cause exists, this exception's own stack trace is not printed. Only its
			// toString line appears, followed by the root cause's trace, both on standard error.
			System.err.println(this);
			mException.printStackTrace();
		}
		else
		{
			super.printStackTrace();
		}
	}

    /**
     *	print this exception followed by the stack trace of the root cause,
     *	if there is one.
     */
	public void printStackTrace(PrintStream s)
	{
		if(mException != null)
		{
			// Same order as the no-argument form, with both parts written to the given stream.
			s.println(this);
			mException.printStackTrace(s);
		}
		else
		{
			super.printStackTrace(s);
		}
	}

	/**
	 *	print this exception followed by the stack trace of the root cause,
     *	if there is one.
	 */
	public void printStackTrace(PrintWriter s)
	{
		if(mException != null)
		{
			s.println(this);
			mException.printStackTrace(s);
		}
		else
		{
			super.printStackTrace(s);
		}
	}

}
