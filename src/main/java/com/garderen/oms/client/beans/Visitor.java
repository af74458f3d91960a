/*
 * Wraps two IVisitor implementations, an OMVisitorImpl and an OMDynamicVisitor, each built lazily
 * from the current request and then kept for the bean's lifetime. The constructor reads the
 * x-vgn-cached header once, and getImpl uses that flag to send cached requests to the static
 * implementation and all others to the dynamic one. Profile queries and mapToVisitor always go to
 * the dynamic implementation, and getVisitorInfo always goes to the static one. personalize and
 * applicationEvent re-read the x-vgn-is-vgn-path header on every call to pick a side. Most String
 * results are turned from null into "", so callers can print them directly.
 */
package com.garderen.oms.client.beans;

import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.impl.OMDynamicVisitor;
import com.garderen.oms.client.impl.OMVisitorImpl;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Visitor class is used to set visitors' id and trait,
 * <p>
 * add keywords to profile
 * <p>
 */
public class Visitor implements IVisitor
{
    // Implementation object
    protected IVisitor m_implDynamic = null;
    /**
     * Both implementation fields start null and are filled by their getters on first use, so at
     * most one object of each kind is built per Visitor, bound to the request current at that
     * first call.
     */
    protected IVisitor m_implStatic = null;
    /**
     * Set only in the constructor and never changed afterwards, so one Visitor keeps the routing
     * choice made for the request it was built in.
     */
    boolean m_isCached = false;     // Indicating if visitor is cached

    /**
     * Only the values "1" and any letter case of "true" count as cached; for example "TRUE" sets
     * the flag, while "0", "yes" or a missing header leave it false, which selects the dynamic
     * implementation.
     */
    public Visitor()
    {
	HttpServletRequest request = VignettePageContext.getRequest();
	String cached = request.getHeader("x-vgn-cached");

	// The null test comes first so that equals is never called on a missing header.
	if (cached != null)
	    if (cached.equals("1") || cached.equalsIgnoreCase("true"))
		m_isCached = true;
    }

    /**
     * Gets and initializes the implementation object for the Visitor bean
     *
     * @return      IVisitor    The implementation object that this
     *                          bean will delegate method calls to
     */
    protected IVisitor getStaticImpl() throws OMSException
    {
	// Built on the first call only; later calls return the same object even if the page context
	// has moved to another request.
	if (m_implStatic == null)
	{
	    HttpServletRequest request = 
		VignettePageContext.getRequest();
	    m_implStatic = new OMVisitorImpl(request);
	}

	if (m_implStatic == null)
	{
	    throw new InvalidStateException("IVisitor", 
			  InvalidStateException.UNEXPECTEDNULL);
	}

	return m_implStatic;
    }

    /**
     * Same lazy pattern as getStaticImpl but builds OMDynamicVisitor; a Visitor may hold both
     * implementations at once when the methods below mix them.
     */
    protected IVisitor getDynamicImpl() throws OMSException
    {
	if (m_implDynamic == null)
	{
	    HttpServletRequest request = 
		VignettePageContext.getRequest();
	    m_implDynamic = new OMDynamicVisitor(request);
	}

	if (m_implDynamic == null)
	{
	    throw new InvalidStateException("IVisitor", 
			  InvalidStateException.UNEXPECTEDNULL);
	}

	return m_implDynamic;
    }

    /**
     * Gets and initializes the implementation object for the Visitor bean
     *
     * @return      IVisitor    The implementation object that this
     *                          bean will delegate method calls to
     */
    protected IVisitor getImpl() throws OMSException
    {
	// The routing rule for most profiling calls: cached requests go to the static implementation,
	// all others to the dynamic one.
	if (m_isCached)
	    return getStaticImpl();
	else
           return getDynamicImpl();
    }

    /**
     * Reads through the static implementation regardless of the cached flag; a null result becomes
     * "".
     */
    public String getVisitorInfo(String key)
	throws OMSException
    {
	String output = getStaticImpl().getVisitorInfo(key);

	if (output == null)
	    return "";

	return output;
    }

    public void mapToVisitor(String visitorId)
	throws OMSException
    {
	// Always goes to the dynamic implementation, even for cached requests.
	getDynamicImpl().mapToVisitor(visitorId);
    }

    public String getVisitorId()
	throws OMSException
    {
	// Follows the cached flag through getImpl and maps null to "".
	String output = getImpl().getVisitorId();

	if (output == null)
	    return "";

	return output;
    }

    public String deleteCache()
	throws OMSException
    {
	// Follows the cached flag, so the cache entry removed depends on which implementation serves
	// this request.
	String output = getImpl().deleteCache();

	if (output == null)
	    return "";

	return output;
    }

    public Enumeration getSegments()
	throws OMSException
    {
	// This and the other Enumeration queries bypass getImpl and return the dynamic
	// implementation's result unchanged, with no null substitution.
	return getDynamicImpl().getSegments();
    }

    public Enumeration getTraits()
	throws OMSException
    {
	return getDynamicImpl().getTraits();
    }

    public String getTrait(String key)
	throws OMSException
    {
	// Unlike the other String getters, this passes a null trait straight back to the caller
	// instead of returning "".
	return getDynamicImpl().getTrait(key);
    }

    public Enumeration getCategories()
	throws OMSException
    {
	return getDynamicImpl().getCategories();
    }

    public Enumeration getKeywords(String category)
	throws OMSException
    {
	return getDynamicImpl().getKeywords(category);
    }

    public int getProfileMark(String category, String keyword)
	throws OMSException
    {
	// The mark count comes straight from the dynamic implementation.
	return getDynamicImpl().getProfileMark(category, keyword);
    }

    public Enumeration getProfileMarks()
	throws OMSException
    {
	return getDynamicImpl().getProfileMarks();
    }

    public Enumeration getProfileMarks(String category)
	throws OMSException
    {
	return getDynamicImpl().getProfileMarks(category);
    }

    // Profiling
    public String profileMark(String category, String keyword) 
		throws OMSException 
    {
	// Every profileMark, profileMarkRecord, profileMarkProject, profileMarkReset and
	// profileMarkSet overload below uses this pattern: delegate through getImpl, then replace a
	// null result with "".
	String output = getImpl().profileMark(category, keyword);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String category, String keyword, String contentId) 
		throws OMSException 
    {
	String output = getImpl().profileMark(category, keyword, contentId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String category, String keyword, 
				String contentId, long timeStamp, 
				int channelId)
		throws OMSException 
    {
	String output = getImpl().profileMark(category, keyword, 
		contentId, timeStamp, channelId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String category, String[] keywords) 
		throws OMSException 
    {
	String output = getImpl().profileMark(category, keywords);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String category, String[] keywords, 
				String contentId) 
		throws OMSException 
    {
	String output = getImpl().profileMark(category, keywords, contentId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String category, String[] keywords, 
				String contentId, long timeStamp, 
				int channelId) 
		throws OMSException 
    {
	String output = getImpl().profileMark(category, keywords, contentId, 
						timeStamp, channelId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String[] catKeys) 
		throws OMSException 
    {
	String output = getImpl().profileMark(catKeys);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String[] catKeys, String contentId) 
		throws OMSException 
    {
	String output = getImpl().profileMark(catKeys, contentId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String[] catKeys, long timeStamp, int channelId)
		throws OMSException 
    {
	// Supplies null as contentId and calls the four-argument form; for example profileMark(keys,
	// 1000L, 3) becomes impl.profileMark(keys, null, 1000L, 3).
	String output = getImpl().profileMark(catKeys, null, 
					      timeStamp, channelId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String[] catKeys, String contentId, 
				long timeStamp, int channelId)
		throws OMSException 
    {
	String output = getImpl().profileMark(catKeys, contentId, 
						timeStamp, channelId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark()
	throws OMSException 
    {
	// The no-argument form leaves the choice of what to mark to the implementation.
	String output = getImpl().profileMark();

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String contentId) 
		throws OMSException 
    {
	String output = getImpl().profileMark(contentId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(String contentId, long timeStamp, int channelId)
		throws OMSException 
    {
	String output = getImpl().profileMark(contentId, 
						timeStamp, channelId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkRecord(String recordId) 
		throws OMSException 
    {
	// Marks by record id; the contentId and timestamp overloads below add those values unchanged.
	String output = getImpl().profileMarkRecord(recordId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkRecord(String recordId, String contentId) 
		throws OMSException 
    {
	String output = getImpl().profileMarkRecord(recordId, contentId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkRecord(String recordId, String contentId, 
					long timeStamp, int channelId)
		throws OMSException 
    {
	String output = getImpl().profileMarkRecord(recordId, contentId, 
							timeStamp, channelId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkProject(String recordId) 
		throws OMSException 
    {
	// Same delegation as profileMarkRecord, but through the project-marking methods of the
	// implementation.
	String output = getImpl().profileMarkProject(recordId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkProject(String recordId, String contentId) 
		throws OMSException 
    {
	String output = getImpl().profileMarkProject(recordId, contentId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkProject(String recordId, String contentId,
					long timeStamp, int channelId)
		throws OMSException 
    {
	String output = getImpl().profileMarkProject(recordId, contentId, 
						timeStamp, channelId);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(long profileMarkStrategy, int assetTypes, 
				String recordId, String contentId) 
		throws OMSException 
    {
	// The strategy and asset type values are passed through unchanged; this class does not
	// interpret them.
	String output = getImpl().profileMark(profileMarkStrategy, assetTypes, 
						recordId, contentId); 

	if (output == null)
	    return "";

	return output;
    }

    public String profileMark(long profileMarkStrategy, int assetTypes, 
				String recordId, String contentId,
				long timeStamp, int channelId) 
		throws OMSException 
    {
	String output = getImpl().profileMark(profileMarkStrategy, assetTypes, 
					recordId, contentId, timeStamp, channelId); 

	if (output == null)
	    return "";

	return output;
    }

    // Reset
    public String profileMarkReset(String category, String keyword) 
		throws OMSException 
    {
	// The reset overloads narrow from one keyword in a category, to a whole category, to
	// everything with no arguments.
	String output = getImpl().profileMarkReset(category, keyword);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkReset(String category, String keyword, 
					long timeStamp) 
		throws OMSException 
    {
	String output = getImpl().profileMarkReset(category, keyword, 
							timeStamp);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkReset(String category) 
		throws OMSException 
    {
	String output = getImpl().profileMarkReset(category);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkReset() 
		throws OMSException 
    {
	String output = getImpl().profileMarkReset();

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkSet(String category, String keyword, 
					long count)
		throws OMSException 
    {
	// Sets a keyword's mark to an explicit count rather than incrementing it.
	String output = getImpl().profileMarkSet(category, keyword, count);

	if (output == null)
	    return "";

	return output;
    }

    public String profileMarkSet(String category, String keyword, 
					long count, long timeStamp)
		throws OMSException 
    {
	String output = getImpl().profileMarkSet(category, keyword, count, timeStamp);

	if (output == null)
	    return "";

	return output;
    }

    /**
     * Get personalization content
     *
     * @param function  the personalization function
     * @param param     the parameter for the function
     *
     * @return	String  the content, or an empty string if there is none
     */
    public String personalize(String function, String param)
		throws OMSException
    {
	String output = null;
	boolean nonVgnCall = false;

	// The header is read on every call rather than stored, so each call follows the request
	// current at that moment.
	HttpServletRequest request = VignettePageContext.getRequest();
	String isVgnPath = request.getHeader("x-vgn-is-vgn-path");
	// Only the exact value "0" marks a call as non-Vignette; a missing header or any other value
	// leaves nonVgnCall false.
	if (isVgnPath != null && isVgnPath.equals("0"))
		nonVgnCall = true;

	// personalize ignores m_isCached: "0" goes to the dynamic implementation, and every other case
	// goes to the static one, even for uncached requests.
	if (nonVgnCall)
	    output = getDynamicImpl().personalize(function, param);
	else
	    output = getStaticImpl().personalize(function, param);

	if (output == null)
	    return "";

	return output;
    }

    /**
     * Record application event
     *
     * @param type      the event type
     * @param values    the event values
     */
    public void applicationEvent(String type, String values[], 
			long timeStamp, int channelId)
		throws OMSException
    {
	boolean nonVgnCall = false;

	HttpServletRequest request = VignettePageContext.getRequest();
	String isVgnPath = request.getHeader("x-vgn-is-vgn-path");
	if (isVgnPath != null && isVgnPath.equals("0"))
		nonVgnCall = true;

	// The dynamic implementation handles the event when the path header is "0" or the request is
	// not cached; for example, cached true with header "1" goes to static, while cached false goes
	// to dynamic whatever the header says.
	if (nonVgnCall || !m_isCached)
	    getDynamicImpl().applicationEvent(type, values, timeStamp, channelId);
	else
	    getStaticImpl().applicationEvent(type, values, timeStamp, channelId);
    }

    public void applicationEvent(String type, String values[], int channelId)
		throws OMSException
    {
	boolean nonVgnCall = false;

	HttpServletRequest request = VignettePageContext.getRequest();
	String isVgnPath = request.getHeader("x-vgn-is-vgn-path");
	if (isVgnPath != null && isVgnPath.equals("0"))
		nonVgnCall = true;

	// Same routing as the timestamped form; the timestamp is simply not passed.
	if (nonVgnCall || !m_isCached)
	    getDynamicImpl().applicationEvent(type, values, channelId);
	else
	    getStaticImpl().applicationEvent(type, values, channelId);
    }

    public void applicationEvent(String type, ArrayList values, 
			long timeStamp, int channelId)
		throws OMSException
    {
	boolean nonVgnCall = false;

	HttpServletRequest request = VignettePageContext.getRequest();
	String isVgnPath = request.getHeader("x-vgn-is-vgn-path");
	if (isVgnPath != null && isVgnPath.equals("0"))
		nonVgnCall = true;

	// ArrayList variant of the array form above, with identical routing.
	if (nonVgnCall || !m_isCached)
	    getDynamicImpl().applicationEvent(type, values, timeStamp, channelId);
	else
	    getStaticImpl().applicationEvent(type, values, timeStamp, channelId);
    }

    public void applicationEvent(String type, ArrayList values, 
			int channelId)
		throws OMSException
    {
	boolean nonVgnCall = false;

	HttpServletRequest request = VignettePageContext.getRequest();
	String isVgnPath = request.getHeader("x-vgn-is-vgn-path");
	if (isVgnPath != null && isVgnPath.equals("0"))
		nonVgnCall = true;


	// Same routing rule; only the argument types differ from the other overloads.
	if (nonVgnCall || !m_isCached)
	    getDynamicImpl().applicationEvent(type, values, channelId);
	else
	    getStaticImpl().applicationEvent(type, values, channelId);
    }
}
