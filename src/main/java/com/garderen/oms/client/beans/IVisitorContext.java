package com.garderen.oms.client.beans;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Bean wrapper to represent a visitor context.
 *
 */
public interface IVisitorContext
{
	/**
	 *
	 * Save the visitor context to its datastore.
	 *
	 */
	public void commit() throws OMSException;

	/**
	 *
	 * Invalidate context and delete its contents.
	 *
	 */
	public String deleteCache() throws OMSException;

	/**
	 *
	 * Terminate the context.  This can delete a context from its backing
	 * store.
	 *
	 */
	public void terminate() throws OMSException;

	/**
	 *
	 * Return the date that this context was created.
	 *
	 */
	public Date getCreationTime() throws OMSException;

	/**
	 *
	 * Get the last access time for this context.
	 *
	 */
	public Date getLastAccessTime() throws OMSException;

	/**
	 *
	 * Set the timeout for this context.  <code>timeout</code> is the inactivity
	 * time in seconds that must elapse before the context expires.  The context will
	 * be updated in its data store.
	 *
	 */
	public void setTimeout(int timeout) throws OMSException;

	/**
	 *
	 * Get how long a context can be inactive before it expires.
	 *
	 * @return timeout value, in seconds
	 *
	 */
	public int getTimeout() throws OMSException;

	/**
	 *
	 * Set the value of a field.
	 *
	 * @param name  name of the field
	 *
	 * @param value  String that serves as the field value
	 *
	 */
	public void setField(String name, String value) throws OMSException;

	/**
	 *
	 * Set the value of a field.
	 *
	 * @param name  name of the field
	 *
	 * @param values  an array of String values
	 *
	 */
	public void setField(String name, String values[]) throws OMSException;

	/**
	 *
	 * Set the value of a field.
	 *
	 * @param name  name of the field
	 *
	 * @param values  an array of elements, each containing a single value or
	 * an array of String values
	 *
	 */
	public void setField(String name, Hashtable values) throws OMSException;

	/**
	 *
	 * Get the value of a field.
	 *
	 * @param name  name of the field
	 *
	 * @return the field value, which will be a String if the field contained
	 * a single value or an array of Strings if the field contained multiple
	 * values
	 *
	 */
	public Object getField(String name) throws OMSException;

	/**
	 *
	 * Get the names of the context fields.
	 *
	 * @return an Enumeration of Strings
	 *
	 */
	public Enumeration getFields() throws OMSException;

	/**
	 *
	 * Delete a field.
	 *
	 * @param name  name of the field
	 *
	 */
	public void deleteField(String name) throws OMSException;

	/**
	 *
	 * Delete the named fields.
	 *
	 * @param names  string array of names of the fields to be deleted
	 *
	 */
	public void deleteFields(String names[]) throws OMSException;

	/**
	 *
	 * Set the visitor ID of the visitor associated with the context.
	 *
	 */
	public void setVisitorId(String visitorID) throws OMSException;

	/**
	 * Get  the visitor ID that is associated with the context.
	 */
	public String getVisitorId() throws OMSException;

	/**
	 *
	 * Get the context ID associated with this context.
	 *
	 */
	public String getContextId() throws OMSException;


	/**
	 *
	 * Get the context namespace associated with this context.
	 *
	 */
	public String getNameSpace();

	/**
	 *
	 * Track the visitor context.
	 *
	 */
	public void track() throws OMSException;

}
