package com.garderen.oms.client.beans;

import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.ISecurityConfigHelper;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.impl.OMClientImpl;

import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Bean wrapper for OMSClient.
 *
 */
public class Client implements IClient
{
	/**
	 * Client implementation object.  This is instantiated the first
	 * time it is needed.
	 */
	OMClientImpl m_impl = null;

	/**
	 * Host and port both null means "read them from local config on first use". The constructor
	 * that takes them leaves them as given.
	 */
	protected String m_host = null;
	protected String m_port = null;
	protected ISecurityConfigHelper m_configHelper = null;
	
	/**
	 * Default construct
	 */
	public Client() throws OMSException
	{
	}
	
	/**
	 * Create a new copy of the OM Client object for a particular OMS instance.
	 *   
	 * The host/port are only saved here; the implementation object is
	 * created with them the first time it is needed.
	 * 
	 */
	public Client(String host, String port, ISecurityConfigHelper configHelper)
	throws OMSException
	{
		// No validation happens here. Null or unusable values are only noticed when getImpl first
		// builds the implementation.
		m_host = host;
		m_port = port;
		m_configHelper = configHelper;
  	}
    	
	/**
	 * Return the client implementation object, creating it if necessary.
	 * 
	 * @return the client implementation object
	 * @exception OMSException
	 */
	protected OMClientImpl getImpl() throws OMSException
	{
		if (m_impl == null)
		{
			// Config is consulted only when both are null. If exactly one was supplied, both are
			// passed on to OMClientImpl as they stand.
			if ((m_host == null) && (m_port == null))
			{
				LocalConfigImpl lc = LocalConfigImpl.getInstance();
				if (lc == null)
					throw new IllegalStateException("LocalConfig is null");
			
				// The values read are stored back in the fields once both are there. A later call
				// after a failed construction reuses them instead of reading config again.
				String host = lc.getConfigValue("$MYOMS$/HOST");
				String port = lc.getConfigValue("$MYOMS$/PORT");
				if ((host == null) || (port == null))
					throw new OMSException(OMSException.OMSNOTCONFIG);
				m_host = host;
				m_port = port;
			}
			
			// configHelper is null when the default constructor was used.
			m_impl = new OMClientImpl(m_host, m_port, m_configHelper);
			if (m_impl == null)
				throw new InvalidStateException("IClient", InvalidStateException.UNEXPECTEDNULL);
		}
		return m_impl;
	}	


	/***************************************************************************
	 *
	 * Generic instance methods
	 *
	 */

	/**
	 *
	 * Get the visitor ID that is associated with the request for this
	 * particular portion of the page.
	 *
	 */
	public String getVisitorId()
	{
		// getHeader returns null when the request has no such header, so callers must handle a
		// null visitor ID.
		HttpServletRequest req = VignettePageContext.getRequest();
		return req.getHeader("x-vgn-visitor-id");
	}

	/**
	 *
	 * Get the visitor context ID that is associated with the request for this
	 * particular portion of the page.
	 *
	 */
	public String getContextId()
	{
		HttpServletRequest req = VignettePageContext.getRequest();
		String value = req.getHeader("x-vgn-session-id");
		// Decoding is attempted only when a '%' is present. For example, "a%2Fb" becomes "a/b",
		// but "a+b" is returned unchanged. A value containing '%' also has any '+' turned into a
		// space.
		if ((value != null) && (value.indexOf('%') != -1))
		{
			// A malformed escape such as "%zz" makes decode throw. The catch keeps the raw header
			// value instead.
			try
			{
				// The one-argument decode uses the platform default charset, so multibyte escapes
				// can differ between hosts.
				value = URLDecoder.decode(value);
			}
			catch (Exception e)
			{
				// keep the undecoded value
			}
		}
		return value;
	}

	/**
	 *
	 * Create a context for a visitor and associate it with a particular
	 * namespace.
	 *
	 * @param visitorID  value used to identify the visitor, must be unique
	 *
	 * @param namespace  the context namespace
	 *
	 * @returns an IVisitorContext, which cannot be null
	 *
	 */
	public IVisitorContext createVisitorContext(String visitorID, String namespace)
	throws OMSException
	{
		return getImpl().createVisitorContext(visitorID, namespace);
	}

	/**
	 *
	 * Create a context for a visitor and associate it with a particular
	 * namespace, using the visitor ID propagated from the current request.
	 *
	 * @param namespace  the context namespace
	 *
	 * @returns an IVisitorContext, which cannot be null
	 *
	 */
	public IVisitorContext createVisitorContext(String namespace)
	throws OMSException
	{
		// The visitor ID for this overload is taken from the current request, not from a
		// parameter.
		return getImpl().createVisitorContext(namespace);
	}

	/**
	 *
	 * Create a context for a visitor and associate it with a particular
	 * namespace.  Can be used to create a context with an assigned
	 * context ID, which will be returned to the client.
	 *
	 * @param namespace  the context namespace
	 *
	 * @param contextID  pre-assigned context ID
	 *
	 * @returns if successful, the visitor context created, if successful
	 *
	 */
	public IVisitorContext createVisitorContextWithId(String namespace, String contextID)
	throws OMSException
	{
		return getImpl().createVisitorContextWithId(namespace, contextID);
	}

	/**
	 *
	 * Create a context for a visitor and associate it with a particular
	 * namespace.  Can be used to create a context with an assigned
	 * context ID, which will be returned to the client.
	 *
	 * @param namespace  the context namespace
	 *
	 * @param visitorID  value used to identify the visitor, must be unique
	 *
	 * @param contextID  pre-assigned context ID
	 *
	 * @returns if successful, the visitor context created, if successful
	 *
	 */
	public IVisitorContext createVisitorContextWithId(String visitorID, String namespace, String contextID)
	throws OMSException
	{
		return getImpl().createVisitorContextWithId(visitorID, namespace, contextID);
	}

	/**
	 *
	 * Get a context for a visitor and associate it with a particular
	 * namespace.
	 *
	 * @param contextID  value used to identify the context
	 *
	 * @param namespace  the context namespace
	 *
	 * @returns if successful, the visitor context retrieved, if successful
	 *
	 */
	public IVisitorContext getVisitorContext(String contextID, String namespace)
	throws OMSException
	{
		return getImpl().getVisitorContext(contextID, namespace);
	}

	/**
	 *
	 * Get a visitor.
	 *
	 * @param visitorID  value used to identify the visitor
	 *
	 * @returns a visitor object, or null if visitor was not found
	 *
	 */
	public IVisitor getVisitor(String visitorID)
	throws OMSException
	{
		return getImpl().getVisitor(visitorID);
	}

	/**
	 * Returns whatever Enumeration the implementation supplies. This wrapper adds nothing.
	 */
	public Enumeration getContextNamespaces() throws OMSException
	{
		return getImpl().getContextNamespaces();
	}

	public void refreshContextNamespaces() throws OMSException
	{
		getImpl().refreshContextNamespaces();
	}

	public void refreshVisitorTraits(String[] traitNames) throws OMSException
	{
		getImpl().refreshVisitorTraits(traitNames);
	}

	/**
	 * Return status on the Campaign Module.
	 */
	public String status() throws OMSException
	{
		return getImpl().status();
	}

	/**
	 * Sends an event
	 *
	 * @param visitorID the ID of the visitor
	 *
	 * @param eventType the event type
	 *
	 * @param values an array of "parameter/value" string pairs.  May be null
	 *
	 * @param time UTC time in seconds when the event took place
	 *
	 * @param channelID the channel where the event took place
	 *
	 */
	public void applicationEvent(
		String visitorID, String eventType, String values[],
		long time, int channelID) throws OMSException
	{
		// values may be null, and it is passed through unchanged.
		getImpl().applicationEvent(visitorID, eventType, values, time, channelID);
	}

	/**
	 * Create a SQL statement to be used to search the datafeed for  visitors
	 * matching a given set of traits.
	 *
	 * @param traits  list of traits and values to be matched
	 *
	 * @return SQL statement for search. Null is returned if set of traits
	 * is in valid ('traitName', 'value' pairs and 'and' operator should are used)
	 *
	 */
	public String searchSegmentSQL(String traits[]) throws OMSException
	{
		return getImpl().searchSegmentSQL(traits);
	}

	/**
	 * Create a SQL statement to be used to search the datafeed for  visitors
	 * matching a given set of traits and ones in a given segment.
	 *
	 * @param traits  list of traits and values to be matched
	 *
	 * @param segmentID internal id of segment
	 *
	 * @return SQL statement for search. Null is returned if set of traits
	 * is in valid ('traitName', 'value' pairs and 'and' operator should are used)
	 * or segment does not exist
	 *
	 */
	 public String searchSegmentSQL(String traits[], long segmentID) throws OMSException
	{
		return getImpl().searchSegmentSQL(traits, segmentID);
	}

	/**
	 * Create a SQL statement to be used to search the datafeed for  visitors
	 * matching a given set of traits and ones in a given segment.
	 *
	 * @param traits  list of traits and values to be matched
	 *
	 * @param segmentName name of segment
	 *
	 * @return SQL statement for search. Null is returned if set of traits
	 * is in valid ('traitName', 'value' pairs and 'and' operator should are used)
	 * or segment does not exist
	 *
	 */
	 public String searchSegmentSQL(String traits[], String segmentName)  throws OMSException
	{
		return getImpl().searchSegmentSQL(traits, segmentName);
	}

}
