/*
 * Holds per-visitor context data by delegating to an IVisitorContext obtained from Client the
 * first time getImpl runs, always in namespace "default". With no x-vgn-session-id header a new
 * context is created; otherwise the existing one is looked up by that id. getImpl also stores the
 * request and response in fields that sendRedirect reads without fetching them again, and
 * sendRedirect calls getImpl first, which fills them. sendRedirect answers with a 302 to the
 * original URI, carrying the context id in the URL, in a cookie, or in both, depending on the
 * tracking mode.
 */
package com.garderen.oms.client.beans;

import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.impl.Utilities;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * VisitorContext class represents a store
 * <li>used to store server side information
 * <li>a back-up for non-cookie based client
 * <p>
 * VisitorContext must be created within time frame:
 * <li>after page presentation started
 * <li>before any contents are output to the client
 * <p>
 */

public class VisitorContext implements IVisitorContext {

    /**
     * Used both as the URL parameter name and as the cookie name, so the id arrives under one name
     * either way.
     */
    private static final String VGN_VISITOR_CONTEXT_ID_COOKIE_NAME = "vgncontext";

    private Client m_client = null;
    private IVisitorContext  m_impl = null; 

    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * Set true by getImpl when it creates a context and by isNew when the header is absent;
     * nothing sets it back to false.
     */
    private boolean m_bIsNew = false;

    private String m_namespace = null;

    private boolean m_isCached = false;	// Indicating if visitor is cached

    public VisitorContext ()
	throws OMSException
    {
	// The same namespace is passed to both createVisitorContext and getVisitorContext.
	m_namespace = "default";

	HttpServletRequest request = VignettePageContext.getRequest();
	String cached = request.getHeader("x-vgn-cached");

	if (cached != null)
	    if (cached.equals("1") || cached.equalsIgnoreCase("true"))
                m_isCached = true;
    }

    public String deleteCache()
	throws OMSException
    {
	String output = getImpl().deleteCache();

	if (output == null)
	    return "";

	return output;
    }

    public String getNameSpace()
    {
	return m_namespace;
    }

    public boolean isNew()
    {
	request = VignettePageContext.getRequest();

	// Decided from the header alone, so this can return true before any context has been created.
	String contextId = request.getHeader("x-vgn-session-id");
	if (contextId == null)
	    m_bIsNew = true;

	return m_bIsNew;
    }

    /* sendRedirect */
    public void
    sendRedirect() throws OMSException {

	// get encoded contextId
	String contextId = getImpl().getContextId();
	// Stops before any response header is written, so a failed lookup leaves the response
	// untouched.
	if(contextId == null || contextId.length() == 0)
		throw new OMSException("Could not obtain contextId");
	// Encoded once and reused for both the URL parameter and the cookie value.
	String encodedContextId = URLEncoder.encode(contextId);

	// get query string
        String queryString = request.getQueryString ();
        String url_string = request.getHeader ("x-vgn-orig-uri");

        boolean visitor_added = false;

	/* if URL tracking, do stuff */
	if (Utilities.isURLTracking())
	{
	    // With URL tracking, for example, "/p" becomes "/p?vgncontext=<id>".
	    url_string = new StringBuffer()
		.append (url_string)
		.append ("?")
		.append (VGN_VISITOR_CONTEXT_ID_COOKIE_NAME)
		.append ("=")
		.append (encodedContextId).toString();

	    visitor_added = true;
	}

	// Worked cases: tracking on with query "a=1" gives "/p?vgncontext=X&a=1"; tracking off gives
	// "/p?a=1&vgnredirect=yes"; tracking off with no query gives "/p?vgnredirect=yes".
	if ((queryString != null) && (queryString.length() != 0)) 
	{
	    // need to add a delim if we added something to url
	    if (visitor_added)
	    {
		url_string =  new StringBuffer ()
		    .append (url_string)
		    .append ("&").toString();
	    }
	    else
	    {
		url_string =  new StringBuffer ()
		    .append (url_string)
		    .append ("?").toString();
	    }

    	    // query string is not empty
            url_string =  new StringBuffer ()
		.append (url_string)
		.append (queryString).toString();

	    // The vgnredirect marker is added only when the context id was not put in the URL.
	    if(!visitor_added)
	    {
		url_string =  new StringBuffer ()
		    .append (url_string)
		    .append ("&vgnredirect=yes").toString();
	    }
        }
	else 
	{
	    // query string is empty
	    if(!visitor_added)
	    {
	        url_string = url_string + "?vgnredirect=yes";
	    }
        }

	/* if cookie tracking, add cookie */
	if (Utilities.isCookieTracking())
	{
	    String cookiePath = null;
	    cookiePath = request.getHeader("x-vgn-pzn-cookie-path");
	    // Without a path header the cookie covers the whole site.
	    if (cookiePath == null)
		cookiePath = "/";

	    String cookieVars = request.getHeader("x-vgn-pzn-cookie-vars");
	    String cookieStr = new StringBuffer()
		    .append (VGN_VISITOR_CONTEXT_ID_COOKIE_NAME)
		    .append ("=")
		    .append (encodedContextId)
		    .append (";")
		    .append (" ")
		    .append("path=")
		    .append (cookiePath).toString();

	    // Extra cookie attributes from the header are appended verbatim after "; ", e.g.
	    // "vgncontext=X; path=/; secure".
	    if (cookieVars != null) 
	    {
	        cookieStr = new StringBuffer ()
		    .append (cookieStr)
		    .append (";")
		    .append (" ")
		    .append (cookieVars).toString();

	    }

	    response.setHeader ("Set-Cookie", cookieStr);
	}

	// Only headers and the status are set; no body is written.
	response.setHeader("Location", url_string);
	response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    }

    protected IVisitorContext getImpl() throws OMSException
    {
	if (m_impl == null)
        {
            try
            {
		// Stored in fields for later use by sendRedirect.
		request = VignettePageContext.getRequest();
		response = VignettePageContext.getResponse();

		m_client = new Client();

		String visitorId = request.getHeader("x-vgn-visitor-id");

		String contextId = request.getHeader("x-vgn-session-id");

		if (contextId == null)
		{
		    // create context for this user
		    m_impl = m_client.createVisitorContext (visitorId, m_namespace);
		    m_bIsNew = true;
		}
		else
		{
		    // get context from passed contextId
		    String decodedContextId = contextId;
		    // The id is decoded only when it contains '%'; otherwise it is used exactly as
		    // received.
		    if (contextId.indexOf('%') != -1) 
		    {
		        decodedContextId = URLDecoder.decode(contextId);
		    }
		    m_impl = m_client.getVisitorContext (decodedContextId, m_namespace);
		}

		if (m_impl == null)
		{
		    throw new InvalidStateException(
				  "IVisitorContext",
				  InvalidStateException.UNEXPECTEDNULL);
		}
            }
            catch (Exception e)
            {
                // Every failure, including the InvalidStateException above, is rewrapped; m_impl
                // stays null, so the next call tries again.
                throw new OMSException (e);
            }
	}

	return m_impl;
    }

    // Controller Methods
    public void commit()
	throws OMSException
    {
	// Each delegating method goes through getImpl, so whichever is called first creates or loads
	// the context.
	getImpl().commit();
    }

    public void terminate()
	throws OMSException
    {
	getImpl().terminate();
    }

    public Date getCreationTime()
	throws OMSException
    {
	return getImpl().getCreationTime();
    }

    public Date getLastAccessTime()
	throws OMSException
    {
	return getImpl().getLastAccessTime();
    }

    public void setTimeout(int minutes)
	throws OMSException
    {
	getImpl().setTimeout(minutes);
    }

    public int getTimeout()
	throws OMSException
    {
	return getImpl().getTimeout();
    }

    // Data Methods
    public void setField(String key, String value)
	throws OMSException
    {
	getImpl().setField(key, value);
    }

    public void setField(String key, String values[])
	throws OMSException
    {
	getImpl().setField(key, values);
    }

    public void setField(String key, Hashtable values)
	throws OMSException
    {
	getImpl().setField(key, values);
    }

    public Object getField(String key) 
		throws OMSException 
    {
	return getImpl().getField(key);
    }

    public Enumeration getFields()
	throws OMSException 
    {
	return getImpl().getFields();
    }

    public void deleteField(String field)
	throws OMSException
    {
	getImpl().deleteField(field);
    }

    public void deleteFields(String[] fields)
	throws OMSException
    {
	getImpl().deleteFields(fields);
    }

    public void setVisitorId(String visitorId)
	throws OMSException 
    {
	getImpl().setVisitorId(visitorId);
    }

    public String getVisitorId()
	throws OMSException 
    {
	return getImpl().getVisitorId();
    }

    
    public String getContextId()
	throws OMSException 
    {
	return getImpl().getContextId();
    }

    public void track()
	throws OMSException
    {
	getImpl().track();
    }
}
