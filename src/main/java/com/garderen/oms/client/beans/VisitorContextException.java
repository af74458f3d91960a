package com.garderen.oms.client.beans;

public class VisitorContextException
    extends OMSException
{
    public static final String NOMETAINFO = 
        "Meta information was not requested in the visitor context."; 

    public static final String FIELDS = 
        "Fields were not requested in the visitor context."; 

    public VisitorContextException()
    {
    }

    public VisitorContextException(String msg)
    {
        super(msg);
    }

    /**
     * Constructor for visitor context exception
     *
     * @param   prefix      the prefix to prepend to the error message
     * @param   msg         the error message
     */
    public VisitorContextException(String prefix, String msg)
    {
        super(new StringBuffer()
			.append(prefix)
			.append(msg).toString());
    }
}
