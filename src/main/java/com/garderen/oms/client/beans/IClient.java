package com.garderen.oms.client.beans;

import java.util.Enumeration;

/**
 * Bean wrapper for OMSClient.
 *
 */
public interface IClient
{
	/***************************************************************************
	 *
	 * Generic instance methods
	 *
	 */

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
	throws OMSException;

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
	throws OMSException;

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
	throws OMSException;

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
	throws OMSException;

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
	throws OMSException;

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
	throws OMSException;

	/**
	 * The raw Enumeration fixes no element type. Callers must cast each element to the type the
	 * implementation supplies.
	 */
	public Enumeration getContextNamespaces() throws OMSException;

	/**
	 * Declared separately from getContextNamespaces, so a caller holding a client can request a
	 * refresh without creating a new one. Whether getContextNamespaces itself ever refreshes is
	 * left to the implementation.
	 */
	public void refreshContextNamespaces() throws OMSException;

	/**
	 * traitNames lists the traits to refresh by name. IVisitor.getTrait reads trait values using
	 * the same kind of name. An empty or null array is handed to the implementation as is, and its
	 * effect is not fixed by this interface.
	 */
	public void refreshVisitorTraits(String[] traitNames) throws OMSException;

	/**
	 * Return status on the Campaign Module.
	 */
	public String status() throws OMSException;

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
		long time, int channelID) throws OMSException;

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
	public String searchSegmentSQL(String traits[])
	throws OMSException;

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
	 public String searchSegmentSQL(String traits[], long segmentID)
	 throws OMSException;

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
	 public String searchSegmentSQL(String traits[], String segmentName)
	 throws OMSException;

}
