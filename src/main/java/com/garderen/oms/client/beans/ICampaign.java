package com.garderen.oms.client.beans;

/**
 * Bean wrapper for Campaign.
 *
 */
public interface ICampaign
{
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
	throws OMSException;

	/**
	 * Emit the given location to the page.
	 *
	 * @param locationName  the location to be rendered
	 *
	 */
	public void location(String locationName) throws OMSException;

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
	throws OMSException;

	/**
	 * Increment the impression finder at the Campaign level.
	 *
	 */
	public void incrementImpression() throws OMSException;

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
	throws OMSException;

	/**
	 * Increment the response finder at the Campaign level.
	 *
	 */
	public void incrementResponse() throws OMSException;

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
	throws OMSException;

	/**
	 * Increment a metric.
	 *
	 * @param metricName  the name of the metric to be incremented
	 *
	 */
	public void incrementMetric(String metricName) throws OMSException;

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
	public void incrementCustom(String visitorID, String values[], long time, int channelID)
	throws OMSException;

	/**
	 * Increment a custom finder.
	 * 
	 * @param values  custom finder metric name/quantity values
	 *
	 */
	public void incrementCustom(String values[]) throws OMSException;

	/**
	 * Signal event for a named campaign.
	 *
	 * @param visitorID  the visitor ID
	 *
	 * @param name  the named campaign
	 *
	 */
	public void event(String visitorID, String name) throws OMSException;

	/**
	 * Signal event for a named campaign.
	 *
	 * @param name  the named campaign
	 *
	 */
	public void event(String name) throws OMSException;
}
