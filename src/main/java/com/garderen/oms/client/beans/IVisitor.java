package com.garderen.oms.client.beans;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 *
 * Bean wrapper to represent a visitor
 *
 */
public interface IVisitor
{
	/**
	 * Mark Reference point for the record played.
	 */
	public static final int ProfileMarkRecord = 1;

	/**
	 * Mark Reference point for the Project
	 */
	public static final int ProfileMarkProject = 2;
	/**
	 * Mark Reference point for the Template
	 */
	public static final int ProfileMarkTemplate = 4;
	/**
	 *	Profile mark value 'first'
	 */
	public static final long MarkFirst = 0;
	/**
	 *	Profile mark value 'all'
	 */
	public static final long MarkAll = 1;

	/**
	 * Returns predefined information for current visitor.
	 *
	 * @param infoName -- name of info.
	 *
	 * @exception OMSException on an invalid parameter
	 */
	public String getVisitorInfo(String infoName) throws OMSException;

	/**
	 * map cookie based visitor to explicitly specified visitor
	 *
	 * @param visitorID - new visitor id
	 *
	 *
	 */
	public void mapToVisitor(String visitorID) throws OMSException;

	/**
	 * Get  the visitor ID that is associated with the request.
	 */
	public String getVisitorId() throws OMSException;

	/**
	 * This method invalidates all caches associated with a visitor.
	 */
	public String deleteCache() throws OMSException;

	/**
	 * Returns the segments of the visitor
	 *
	 * @return an Enumeration of the visitor's segments
	 *
	 */
	public Enumeration getSegments() throws OMSException;

	/**
	 * Returns the traits of the visitor
	 *
	 * @return an Enumeration of the visitor's traits
	 *
	 */
	public Enumeration getTraits() throws OMSException;

	/**
	 * Returns the profile mark categories of the visitor
	 *
	 * @return an Enumeration of the visitor's categories
	 *
	 */
	public Enumeration getCategories() throws OMSException;

	/**
	 * Returns <code>java.util.Enumeration</code> of keywords for a given category.
	 *
	 * @param category  - a category of marks. In most cases ensemble name.
	 *
	 * @return java.util.Enumeration containing the keywords for a given category.
	 *
	 */
	public Enumeration getKeywords(String category) throws OMSException;

	/**
	 * Returns the value of an visitor trait
	 *
	 * @param traitName  the name of the trait to be retrieved
	 *
	 * @return a String containing the trait value
	 *
	 */
	public String getTrait(String traitName) throws OMSException;

	/**
	 *
	 * @return profile mark counter for exact visitor, category and keyword
	 *
	 */
	public int getProfileMark(String category, String keyword) throws OMSException;

	/**
	 *
	 * @return java.util.Enumeration of the visitor profile marks
	 *
	 */
	public Enumeration getProfileMarks() throws OMSException;

	/**
	 *
	 * @return java.util.Enumeration of the visitor profile marks
	 * for given category.
	 *
	 * @param category - profile mark category.
	 *
	 */
	public Enumeration getProfileMarks(String category) throws OMSException;

	/**
	 * Signal event for a named counter in a default category
	 *
	 * @param category  the category of profile mark
	 *
	 * @param keyword  the keyword of profile mark
	 */
	public String profileMark(String category, String keyword) throws OMSException;

	/**
	 * Signal event for a named counter in a default category
	 *
	 * @param category  the category of profile mark
	 *
	 * @param keyword  the keyword of profile mark
	 *
	 * @param contentId  content id assigned to profile mark
	 *
	 */
	public String profileMark(String category, String keyword, String contentId) throws OMSException;

	/**
	 * Signal event for a named counter in a default category
	 *
	 * @param category  the category of profile mark
	 *
	 * @param keyword  the keyword of profile mark
	 *
	 * @param contentId  content id assigned to profile mark
	 *
	 * @param time  time increment timestamp
	 *
	 * @param channel  channel id
	 *
	 */
	public String profileMark(String category, String keyword,
			String contentId, long time, int channel)
		 throws OMSException;

	/**
	 * Signal multiple event for a named counter in a default category
	 *
	 * @param category  the category of profile mark
	 *
	 * @param keywords[].  keywords of profile mark
	 */
	public String profileMark(String category, String keywords[]) throws OMSException;

	/**
	 * Signal multiple event for a named counter in a default category
	 *
	 * @param category  the category of profile mark
	 *
	 * @param keywords[].  keywords of profile mark
	 *
	 * @param contentId  content id assigned to profile mark
	 */
	public String profileMark(String category, String keywords[],
    	String contentId) throws OMSException;

	/**
	 * Signal multiple event for a named counter in a default category
	 *
	 * @param category  the category of profile mark
	 *
	 * @param keywords[].  keywords of profile mark
	 *
	 * @param contentId  content id assigned to profile mark
	 *
	 * @param time  time increment timestamp
	 *
	 * @param channel  channel id
	 */
	public String profileMark(String category, String keywords[],
		String contentId, long time, int channel)
		throws OMSException;

	/**
	 * Signal multiple event for a named counter in a default category
	 *
	 * @param catKeys[].  "category:keyword" pairs of profile mark
	 *
	 */
	public String profileMark(String catKeys[]) throws OMSException;

	/**
	 * Signal multiple event for a named counter in a default category
	 *
	 * @param catKeys[].  "category:keyword" pairs of profile mark
	 *
	 * @param contentId  content id assigned to profile mark
	 */
	public String profileMark(String catKeys[], String contentId) throws OMSException;

	/**
	 * Signal multiple event for a named counter in a default category
	 *
	 * @param catKeys[].  "category:keyword" pairs of profile mark
	 *
	 * @param time  time increment timestamp
	 *
	 * @param channel  channel id
	 *
	 */
	public String profileMark(String catKeys[], long time, int channel) throws OMSException;

	/**
	 * Signal multiple event for a named counter in a default category
	 *
	 * @param catKeys[].  "category:keyword" pairs of profile mark
	 *
	 * @param contentId  content id assigned to profile mark
	 *
	 * @param time  time increment timestamp
	 *
	 * @param channel  channel id
	 */
	 public String profileMark(String catKeys[], String contentId, long time, int channel) throws OMSException;

	/**
	 * Signal  multiple event for a named counters.
	 *
	 */
	public String profileMark() throws OMSException;

	/**
	 * Signal  multiple event for a named counter in a default category
	 *
	 * @param contentId String - content id
	 *
	 */
   	public String profileMark(String contentId) throws OMSException;

	/**
	 * Signal  multiple event for a named counter in a default category
	 *
	 * @param contentId String - content id
	 *
	 * @param time  time increment timestamp
	 *
	 * @param channel  channel id
	 */
   public String profileMark(String contentId, long time, int channel) throws OMSException;

	/**
	 * Mark record profile
	 *
	 * @param recordId String - record id
	 *
	 */
   	public String profileMarkRecord(String recordId) throws OMSException;

	/**
	 * Mark record profile
	 *
	 * @param recordId String - record id
	 *
	 * @param contentId String - content id
	 *
	 */
   	public String profileMarkRecord(String recordId, String contentId) throws OMSException;

	/**
	 * Mark record profile
	 *
	 * @param recordId  String - record id
	 *
	 * @param contentId String - content id
	 *
	 * @param time  time increment timestamp
	 *
	 * @param channel  channel id
	 */
   	public String profileMarkRecord(String recordId, String contentId, long time, int channel) throws OMSException;

	/**
	 * Mark project profile
	 *
	 * @param recordId String - record id
	 */
   	public String profileMarkProject(String recordId) throws OMSException;

	/**
	 * Mark project  profile
	 *
	 * @param recordId String - record id
	 *
	 * @param contentId String - content id
	 */
   	public String profileMarkProject(String recordId, String contentId) throws OMSException;

	/**
	 * Mark project  profile
	 *
	 * @param recordId String - record id
	 *
	 * @param contentId String - content id
	 *
	 * @param time  time increment timestamp
	 *
	 * @param channel  channel id
	 */
   	public String profileMarkProject(String recordId, String contentId, long time, int channel)
   		throws OMSException;

	/**
	 * Signal event for a named counter with reference point and mark value
	 *
	 * @param profileMarkStrategy  MarkFirst or MarkAll
	 *
	 * @param assetTypes  ProfileMarkRecord, ProfileMarkProject and ProfileMarkTemplate bits
	 *
	 */
   	public String profileMark(long profileMarkStrategy, int assetTypes, String recordId,
   		String contentId) throws OMSException;

	/**
	 * Signal event for a named counter with reference point, mark value, time increment
	 *
	 * @param profileMarkStrategy  MarkFirst or MarkAll
	 *
	 * @param assetTypes  ProfileMarkRecord, ProfileMarkProject and ProfileMarkTemplate bits
	 * @param recordId - record id, needed with ProfileMarkRecord
	 * @param contentId - content id assigned to profile mark
	 *
	 */
   	public String profileMark(long profileMarkStrategy, int assetTypes, String recordId,
   			String contentId, long time, int channel) throws OMSException;

	/**
	 * Reset profile mark in a default category and default dimensions
	 *
	 * @param category String - category
	 */
  	public String profileMarkReset(String category, String keyword) throws OMSException;

	/**
	 * Reset profile mark in a default category and default dimensions
	 *
	 * @param category String - category
	 */
   	public String profileMarkReset(String category) throws OMSException;

	/**
	 * Reset profile mark in a default category and  default dimensions
	 */
	public String profileMarkReset() throws OMSException;

	/**
	 * Reset profile mark in a default category and default dimensions
	 *
	 * @param category String - category
	 *
	 * @param keyword String - keyword
	 */
   	public String profileMarkReset(String category, String keyword, long timeStamp)
   		throws OMSException;

	/**
	 * Set profile mark in a default category and default dimensions
	 *
	 * @param category String - category
	 *
	 * @param keyword String - keyword
	 */
   	public String profileMarkSet(String category, String keyword, long count)
   		throws OMSException;

	/**
	 * Set profile mark in a default category and default dimensions at a time stamp
	 *
	 * @param category String - category
	 *
	 * @param keyword String - keyword
	 * @param count long - count
	 * @param timeStamp long - time stamp of profile mark
	 */
	 public String profileMarkSet(String category, String keyword, long count, long timeStamp)
   		throws OMSException;

	/**
	 * Perform attribute personalization of the visitor
	 *
	 * @param name  - name of the attribute
	 * @param defVal  - default attribute value
	 *
	 * @return String - attribute value
	 */
	public String personalize(String name,  String defVal) throws OMSException;

	/**
	 * Track application event
	 *
	 * @param eventType - type of application event
	 * @param values - name/value values of event
	 * @param time - time of event occurence
	 * @param channelID - channel id of event occurence
	 */
	public void applicationEvent(
		String eventType, String values[],
		long time, int channelID) throws OMSException;

	/**
	 * Track application event
	 *
	 * @param eventType - type of application event
	 * @param values - name/value values of event
	 * @param channelID - channel id of event occurence
	 */
	public void applicationEvent(
		String eventType, String values[], int channelID)
		throws OMSException;

	/**
	 * Track application event
	 *
	 * @param eventType - type of application event
	 * @param values - name/value values of event
	 * @param time - time of event occurence
	 * @param channelID - channel id of event occurence
	 */
	public void applicationEvent(
		String eventType, ArrayList values,
		long time, int channelID) throws OMSException;

	/**
	 * Track application event
	 *
	 * @param eventType - type of application event
	 * @param values - name/value values of event
	 * @param channelID - channel id of event occurence
	 */
	public void applicationEvent(
		String eventType, ArrayList values, int channelID)
		throws OMSException;

}
