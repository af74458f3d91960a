package com.garderen.oms.client.beans;

import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.oms.client.impl.CampaignImpl;

/**
 * Bean wrapper for Campaign.
 *
 */
public class Campaign implements ICampaign
{
	/**
	 * Client implementation object.  This is instantiated the first
	 * time it is needed.
	 */
	protected ICampaign m_impl = null;
	
	
	/**
	 * Return the client implementation object, creating it if necessary.
	 * 
	 * @return the client implementation object
	 * @exception OMSException
	 */
	protected ICampaign getImpl() throws OMSException
	{
		// The implementation is created on the first call of any method, not at construction. A
		// missing configuration therefore shows up as an exception from whichever method is called
		// first.
		if (m_impl == null)
		{
			// IllegalStateException is unchecked. It is not covered by the throws clause and
			// passes through callers that catch only OMSException.
			LocalConfigImpl lc = LocalConfigImpl.getInstance();
			if (lc == null)
				throw new IllegalStateException("LocalConfig is null");
			
			// Host and port always come from local config here. Unlike Client, this bean has no
			// constructor that accepts them.
			String host = lc.getConfigValue("$MYOMS$/HOST");
			String port = lc.getConfigValue("$MYOMS$/PORT");
			// Either value missing is enough to fail. The message here differs from Client's
			// OMSNOTCONFIG text for the same condition.
			if ((host == null) || (port == null))
				throw new OMSException("could not find OMS host/port in config");
			m_impl = new CampaignImpl(host, port, null);
			if (m_impl == null)
				throw new OMSException("failed to create Campaign object");
		}
		// Once created, the same implementation serves every later call on this bean. Config
		// changes made after the first call are not picked up.
		return m_impl;
	}	


	/***************************************************************************
	 *
	 * Generic instance methods
	 *
	 */

	/**
	 * Emit the given location to the page.
	 *
	 * @param locationName  the location to be rendered
	 *
	 * @param defaultURL  the default style to use if the location has no content
	 *
	 */
	public void location(String locationName, String defaultURL)
	throws OMSException
	{
		// Every public method delegates through getImpl, so each one can raise the lazy-creation
		// errors as well as its own.
		getImpl().location(locationName, defaultURL);
	}

	/**
	 * Emit the given location to the page.
	 *
	 * @param locationName  the location to be rendered
	 *
	 */
	public void location(String locationName) throws OMSException
	{
  		getImpl().location(locationName);
	}

	/**
	 * Increment the impression finder at the Campaign level.
	 *
	 * @param visitorID  the visitor ID
	 
	 * @param triggerID  the trigger ID
	 *
	 * @param ruleID  the rule ID
	 *
	 * @param time  time increment timestamp in seconds
	 *
	 * @param channelID  channel ID
	 *
	 */
	public void incrementImpression(String visitorID, long triggerID, long ruleID, long time, int channelID)
	throws OMSException
	{
		getImpl().incrementImpression(visitorID, triggerID, ruleID, time, channelID);
	}

	/**
	 * Increment the impression finder at the Campaign level.
	 *
	 */
	public void incrementImpression() throws OMSException
	{
		getImpl().incrementImpression();
	}

	/**
	 * Increment the response finder at the Campaign level.
	 *
	 * @param visitorID  the visitor ID
	 *
	 * @param triggerID  the trigger ID
	 *
	 * @param ruleID  the rule ID
	 *
	 * @param time  time increment timestamp in seconds
	 *
	 * @param channelID  channel ID
	 *
	 */
	public void incrementResponse(String visitorID, long triggerID, long ruleID, long time, int channelID)
	throws OMSException
	{
		getImpl().incrementResponse(visitorID, triggerID, ruleID, time, channelID);
	}

	/**
	 * Increment the response finder at the Campaign level.
	 *
	 */
	public void incrementResponse() throws OMSException
	{
		getImpl().incrementResponse();
	}

	/**
	 * Increment a metric.
	 *
	 * @param visitorID  the visitor ID
	 *
	 * @param metricName  the name of the metric to be incremented
	 *
	 * @param time  time increment timestamp in seconds
	 *
	 * @param channelID  channel ID
	 *
	 */
	public void incrementMetric(String visitorID, String metricName, long time, int channelID)
	throws OMSException
	{
		getImpl().incrementMetric(visitorID, metricName, time, channelID);
	}

	/**
	 * Increment a metric.
	 *
	 * @param metricName  the name of the metric to be incremented
	 *
	 */
	public void incrementMetric(String metricName) throws OMSException
	{
		getImpl().incrementMetric(metricName);
	}

	/**
	 * Increment a custom finder.
	 * 
	 * @param visitorID  the visitor ID
	 *
	 * @param values  custom finder metric name/quantity values
	 *
	 * @param time  time increment timestamp in seconds
	 *
	 * @param channelID  channel ID
	 *
	 */
 	public void incrementCustom(String visitorID, String[] values, long time, int channelID)
	throws OMSException
	{
		getImpl().incrementCustom(visitorID, values, time, channelID);
	}

	/**
	 * Increment a custom finder.
	 * 
	 * @param values  custom finder metric name/quantity values
	 *
	 */
	public void incrementCustom(String[] values) throws OMSException
	{
  		getImpl().incrementCustom(values);
	}

	/**
	 * Signal event for a named campaign.
	 *
	 * @param visitorID  the visitor ID
	 *
	 * @param name  the named campaign
	 *
	 */
 	public void event(String visitorID, String name) throws OMSException
	{
		getImpl().event(visitorID, name);
	}

	/**
	 * Signal event for a named campaign.
	 *
	 * @param name  the named campaign
	 *
	 */
	public void event(String name) throws OMSException
	{
   		getImpl().event(name);
	}
}
