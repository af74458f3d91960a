/*
 * Records campaign activity for a visitor by posting tab-separated event lines to a remote
 * /recordEvents endpoint, fires named triggers at a separately configured host, and writes the
 * result of a server-side location lookup into the current page. Each recording action has an
 * explicit form taking visitor, timestamp and channel values, and a no-argument form that first
 * calls initVars to pull those values from the template and style contexts and cache them on the
 * instance. The host, port and security helper given to the constructor are shared by every
 * recordEvents post, while the trigger posts read their host and port from local configuration on
 * each call. Most failures, including non-200 responses, surface as OMSException.
 */
package com.garderen.oms.client.impl;

import com.garderen.cds.client.beans.TemplateContext;
import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.HTTPPost;
import com.garderen.common.client.util.ISecurityConfigHelper;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.beans.ICampaign;
import com.garderen.oms.client.beans.OMSException;
import com.garderen.oms.client.beans.StyleContext;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Nothing resets the cached context values after initVars succeeds, so one instance keeps
 * reporting the visitor, rule, trigger, channel and timestamp of its first no-argument call for as
 * long as it lives.
 */
public class CampaignImpl implements ICampaign {

    protected String m_host = null;
    protected String m_port = null;
    /**
     * Numeric form of m_port, parsed once in the constructor and used by every recordEvents post.
     */
    protected int m_nport = 0;
    protected ISecurityConfigHelper m_configHelper = null;

    /**
     * Set only at the end of a successful initVars; while false, each no-argument method triggers
     * a fresh context lookup.
     */
    protected boolean m_varsInitialized = false;
    protected String m_visitorId = "";
    protected long m_ruleId = 0;
    protected long m_triggerId = 0;
    protected int m_channelId = 0;
    /**
     * Captured once by initVars, so repeated no-argument calls on one instance all send the same
     * time rather than the time of each call.
     */
    protected long m_timeStamp = 0;

    protected static final String SSF_PREFIX =
        "/ServerSideFunction";
    /**
     * Function and parameter names for the location request; location adds the four parameters in
     * the order name, fallback, tmploid, encname.
     */
    protected static final String LOC_SSF_FUNCTION =
        "fillLocation";
    protected static final String LOC_SSF_PARAM1 =
        "name";
    protected static final String LOC_SSF_PARAM2 =
        "fallback";
    protected static final String LOC_SSF_PARAM3 =
        "tmploid";
    protected static final String LOC_SSF_PARAM4 =
        "encname";

    /**
     * Integer.parseInt makes a non-numeric or null port fail here with NumberFormatException,
     * before any request is made. Visitor and campaign values are left for initVars, so
     * construction needs no page context.
     */
    public CampaignImpl (String host, String port, ISecurityConfigHelper configHelper) throws OMSException {
        m_host = host;
        m_port = port;
        m_nport = Integer.parseInt(m_port);
        m_configHelper = configHelper;
        //visitor, rule, trigger, and channel are looked up
        //just before they are needed
        m_varsInitialized = false;
    }

    /**
     * Fills the visitor, rule, trigger, channel and timestamp fields at most once per instance.
     * The visitor id is mandatory: a lookup failure, a null id or an empty id throws and leaves
     * m_varsInitialized false, so the next call tries again. Rule, trigger and channel are stored
     * as returned, without checks.
     */
    private void initVars() throws OMSException {
        if (m_varsInitialized == true) {
            return; // no need to init twice
        }

        // initialize visitor id from context
        try {
            TemplateContext templateContext = new TemplateContext();
            m_visitorId = templateContext.getVisitorId();
        }
        catch (Exception e) {
            throw new OMSException("Can not get the ID of the current visitor. " + e.getMessage());
        }
        if ((m_visitorId == null) || (m_visitorId.length() == 0)) {
            throw new OMSException("Can not get the ID of the current visitor.");
        }

        // initialize other vars from context
        StyleContext styleContext = new StyleContext();
        m_ruleId = styleContext.getRule();
        m_triggerId = styleContext.getTrigger();
        m_channelId = styleContext.getChannel();

        m_timeStamp = Utilities.getTime();

        m_varsInitialized = true;
        return;
    }


    /**
     * Writes the server-side result for a named location into the page output. Both arguments must
     * be non-null; an empty defaultURL is allowed, and it is what the one-argument overload
     * passes.
     */
    public void location(String locationName, String defaultURL) throws OMSException {
        if (locationName == null) {
            throw new OMSException("locationName can not be null");
        }
        if (defaultURL == null) {
            throw new OMSException("defaultURL can not be null");
        }

        // get the current request
        HttpServletRequest request = VignettePageContext.getRequest();

        // obtain template OID and generate request to SSF
        String output = null;
        // The template object id ties the lookup to the current template. The name is sent twice,
        // raw as name and URL-encoded as encname, so 'top banner' also goes out as 'top+banner'.
        String oid = Utilities.getTemplateOid( request );
        output = Utilities.addSimpleQueryString(LOC_SSF_FUNCTION, LOC_SSF_PARAM1, locationName);
        output = Utilities.addSimpleQueryString(output, LOC_SSF_PARAM2, defaultURL);
        output = Utilities.addSimpleQueryString(output, LOC_SSF_PARAM3, oid );
        output = Utilities.addSimpleQueryString(output, LOC_SSF_PARAM4, URLEncoder.encode(locationName) );

        // get results, and write it out
        output = Utilities.serverSideInclude(request, output);
        JspWriter out = VignettePageContext.getOut();
        // With no writer there is no page to write to, so this is raised as an error rather than
        // dropping the output silently.
        if (out == null) {
            throw new OMSException("Can not get the output stream");
        }
        else {
            try {
                out.write(output);
                return;
            } catch(Exception e) {
                throw new OMSException("Can not get the output steam handler. " + e.getMessage());
            }
        }
    }


    public void location(String locationName) throws OMSException {
        location(locationName, "");
    }


    /**
     * Posts one impression line for the given visitor, trigger and rule. A negative timeStamp
     * means now: for example -1 is replaced by Utilities.getTime(), while 0 is sent as 0.
     */
    public void incrementImpression(String visitorId, long triggerId, long ruleId, long timeStamp, int channelId) throws OMSException {
        // check parms
        if (visitorId == null) {
            throw new OMSException("visitorId can not be null");
        }

        final String url= "/recordEvents";


        long ltimeStamp = timeStamp;
        if (ltimeStamp < 0) {
            ltimeStamp = Utilities.getTime();
        }

        // The body is one CRLF-terminated line of tab-separated fields: type code, visitor, time,
        // channel, trigger, rule. The visitor id is URL-encoded so a tab or line break in it
        // cannot split fields, e.g. 'a b' is sent as 'a+b' and a tab as %09.
        StringBuffer buffer = new StringBuffer();
        buffer.append("CE");
        buffer.append("\t");
        buffer.append(URLEncoder.encode(visitorId));
        buffer.append("\t");
        buffer.append(ltimeStamp);
        buffer.append("\t");
        buffer.append(channelId);
        buffer.append("\t");
        buffer.append(triggerId);
        buffer.append("\t");
        buffer.append(ruleId);
        buffer.append("\r\n");

        // post the comand
        try {
            // A new HTTPPost is built on each call from the constructor's host, port and security
            // helper.
            HTTPPost post = new HTTPPost( m_host, m_nport, url , m_configHelper);
            post.addHeader ("User-Agent", "JSP");
            post.addHeader("Content-Type", "application/x-vgn-pmark");
            post.addHeader("Accepts", "*/*");
            post.setBody (new String(buffer));
            int code = post.send();
            // The non-200 exception is thrown inside the try, so the catch below wraps it in a
            // second OMSException, as it does any transport error.
            if (code != 200) {
                throw new OMSException(post.getResponseCode() + ": " + post.getResponseMessage());
            }
        } catch (Exception e) {
            throw new OMSException(e);
        }
        return;
    }

    /**
     * Uses the cached context values; if initVars throws, no post is sent.
     */
    public void incrementImpression() throws OMSException {
        initVars();
        incrementImpression(m_visitorId, m_triggerId, m_ruleId, m_timeStamp, m_channelId);
    }


    /**
     * Same line format, validation and transport as incrementImpression; the two differ only in
     * the leading type code.
     */
    public void incrementResponse(String visitorId, long triggerId, long ruleId, long timeStamp, int channelId) throws OMSException {
        // check parms
        if (visitorId == null) {
            throw new OMSException("visitorId can not be null");
        }

        final String url= "/recordEvents";


        long ltimeStamp = timeStamp;
        if (ltimeStamp < 0) {
            ltimeStamp = Utilities.getTime();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("CR");
        buffer.append("\t");
        buffer.append(URLEncoder.encode(visitorId));
        buffer.append("\t");
        buffer.append(ltimeStamp);
        buffer.append("\t");
        buffer.append(channelId);
        buffer.append("\t");
        buffer.append(triggerId);
        buffer.append("\t");
        buffer.append(ruleId);
        buffer.append("\r\n");

        // post the comand
        try {
            HTTPPost post = new HTTPPost( m_host, m_nport, url , m_configHelper);
            post.addHeader ("User-Agent", "JSP");
            post.addHeader("Content-Type", "application/x-vgn-pmark");
            post.addHeader("Accepts", "*/*");
            post.setBody (new String(buffer));
            int code = post.send();
            if (code != 200) {
                throw new OMSException(post.getResponseCode() + ": " + post.getResponseMessage());
            }
        } catch (Exception e) {
            throw new OMSException(e);
        }
        return;
    }

    /**
     * Like the no-argument incrementImpression, this reports the values cached by the first
     * successful initVars call on this instance.
     */
    public void incrementResponse() throws OMSException {
        initVars();
        incrementResponse(m_visitorId, m_triggerId, m_ruleId, m_timeStamp, m_channelId);
    }

    // this function looks up the name in table vgn_metrics
    // and returns an ID.
    // throws an exception if it cannot obtain an ID
    int feedbackIdFromName(String name) throws OMSException {
        // Only the first matching row is used. A missing name throws inside the try and reaches
        // the caller rewrapped by the outer catch.
        int id = 0;
        try {
            DBConnectionManager conn = DBConnectionManager.getInstance();
            // The pooled connection is returned in the outer finally even when the query or lookup
            // fails, and the statement is closed before the connection is freed.
            Connection c = conn.getConnection("system-internal");
            try {
                PreparedStatement s = c.prepareStatement("SELECT Id FROM vgn_metrics WHERE Name = ?");
                try {
                    s.setString(1, name);
                    ResultSet r = s.executeQuery();
                    if (r.next()) {
                        id = r.getInt("Id");
                    }
                    else {
                        throw new OMSException("could not find id in vgn_metrics");
                    }
                }
                finally {
                    s.close();
                }
            }
            finally {
                conn.freeConnection("system-internal", c);
            }
        } catch (Exception e) {
            throw new OMSException(e);
        }
        return id;
    }

    /**
     * Posts a metric line whose last field is the numeric id of metricName from vgn_metrics, not
     * the name itself.
     */
    public void incrementMetric(String visitorId, String metricName, long timeStamp, int channelId) throws OMSException {
        // check parms
        if (visitorId == null) {
            throw new OMSException("visitorId can not be null");
        }
        if (metricName == null) {
            throw new OMSException("metricName can not be null");
        }

        final String url= "/recordEvents";


        long ltimeStamp = timeStamp;
        if (ltimeStamp < 0) {
            ltimeStamp = Utilities.getTime();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("CF");
        buffer.append("\t");
        buffer.append(URLEncoder.encode(visitorId));
        buffer.append("\t");
        buffer.append(ltimeStamp);
        buffer.append("\t");
        buffer.append(channelId);
        buffer.append("\t");
        // The id lookup runs while the body is being built, outside the try, so an unknown metric
        // throws here and nothing is posted.
        buffer.append(feedbackIdFromName(metricName));
        buffer.append("\r\n");

        // post the comand
        try {
            HTTPPost post = new HTTPPost( m_host, m_nport, url , m_configHelper);
            post.addHeader ("User-Agent", "JSP");
            post.addHeader("Content-Type", "application/x-vgn-pmark");
            post.addHeader("Accepts", "*/*");
            post.setBody (new String(buffer));
            int code = post.send();
            if (code != 200) {
                throw new OMSException(post.getResponseCode() + ": " + post.getResponseMessage());
            }
        } catch (Exception e) {
            throw new OMSException(e);
        }
    }


    public void incrementMetric(String metricName) throws OMSException {
        initVars();
        incrementMetric(m_visitorId, metricName, m_timeStamp, m_channelId);
    }


    /**
     * Posts a line with a caller-defined set of trailing fields after the visitor, time and
     * channel. At least one value is required.
     */
    public void incrementCustom(String visitorId, String[] values, long timeStamp, int channelId) throws OMSException {
        // check parms
        if (visitorId == null) {
            throw new OMSException("visitorId can not be null");
        }
        if (values == null) {
            throw new OMSException("values can not be null");
        }
        if (values.length < 1) {
            throw new OMSException("values should not be empty");
        }


        final String url= "/recordEvents";


        long ltimeStamp = timeStamp;
        if (ltimeStamp < 0) {
            ltimeStamp = Utilities.getTime();
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("CS");
        buffer.append("\t");
        buffer.append(URLEncoder.encode(visitorId));
        buffer.append("\t");
        buffer.append(ltimeStamp);
        buffer.append("\t");
        buffer.append(channelId);
        // Each value becomes its own URL-encoded, tab-separated field; values {"x", "y z"} append
        // a tab then x, and a tab then y+z, after the channel.
        for (int ii = 0; ii < values.length; ii++) {
            buffer.append("\t");
            buffer.append(URLEncoder.encode(values[ii]));
        }
        buffer.append("\r\n");

        // post the comand
        try {
            HTTPPost post = new HTTPPost( m_host, m_nport, url , m_configHelper);
            post.addHeader ("User-Agent", "JSP");
            post.addHeader("Content-Type", "application/x-vgn-pmark");
            post.addHeader("Accepts", "*/*");
            post.setBody (new String(buffer));
            int code = post.send();
            if (code != 200) {
                throw new OMSException(post.getResponseCode() + ": " + post.getResponseMessage());
            }
        } catch (Exception e) {
            throw new OMSException(e);
        }
        return;

    }

    public void incrementCustom(String[] values) throws OMSException {
        initVars();
        incrementCustom(m_visitorId, values, m_timeStamp, m_channelId);
    }


    /**
     * Fires a named trigger for a visitor at the host and port read from local configuration on
     * each call, not the constructor's host and port; only the security helper comes from the
     * instance.
     */
    public void event(String visitorId, String eventName) throws OMSException {
        // check parms
        if (visitorId == null) {
            throw new OMSException("visitorId can not be null");
        }
        if (eventName == null) {
            throw new OMSException("eventName can not be null");
        }

        final String url= "/trigger";

        // get the host and port for the MCS
        LocalConfigImpl config = LocalConfigImpl.getInstance();
        if (config == null) {
            throw new IllegalStateException("LocalConfig is null");
        }

        String host = config.getConfigValue("$MYMCS$/MCS_HOST");
        String port = config.getConfigValue("$MYMCS$/MCS_PORT");
        // Host and port must both be configured; if either is missing the call ends with 'MCS not
        // configured'.
        if ( !(host == null || port ==null) ) {

            // get the configuration type, sent as the mode
            String configType = config.getConfigValue("$MYCDS$/CONFIG_TYPE");
            if (configType == null) {
                throw new OMSException("Can not get configuration variable $MYCDS/CONFIG_TYPE");
            }

            // Parsed outside the try, so a non-numeric port throws NumberFormatException directly
            // instead of an OMSException.
            Integer nport = new Integer(port);

            // post the comand
            try {
                HTTPPost post = new HTTPPost( host, nport, url, m_configHelper );
                post.addHeader ("User-Agent", "JSP");
                post.addHeader("Content-Type", "application/x-vgn-pmark");
                post.addHeader("Accepts", "*/*");
                // Unlike the recordEvents posts, this body is built from name/value pairs, with
                // the configuration type sent as mode.
                post.addBodyValuePair("trigger", eventName);
                post.addBodyValuePair("visitorid", visitorId);
                post.addBodyValuePair("mode", configType);
                int code = post.send();
                if (code != 200) {
                    throw new OMSException(post.getResponseCode() + ": " + post.getResponseMessage());
                }
            } catch (Exception e) {
                throw new OMSException(e);
            }
        }
        else {
            throw new OMSException("MCS not configured");
        }
        return;
    }


    /**
     * Same lookup and post as the two-argument event, but the body carries only trigger and mode,
     * with no visitorid pair.
     */
    public void event(String eventName) throws OMSException {
        // check parms
        if (eventName == null) {
            throw new OMSException("eventName can not be null");
        }

        final String url= "/trigger";

        // get the host and port for the MCS
        LocalConfigImpl config = LocalConfigImpl.getInstance();
        if (config == null) {
            throw new IllegalStateException("LocalConfig is null");
        }

        String host = config.getConfigValue("$MYMCS$/MCS_HOST");
        String port = config.getConfigValue("$MYMCS$/MCS_PORT");
        if ( !(host == null || port ==null) ) {

            // get the configuration type, sent as the mode
            String configType = config.getConfigValue("$MYCDS$/CONFIG_TYPE");
            if (configType == null) {
                throw new OMSException("Can not get configuration variable $MYCDS/CONFIG_TYPE");
            }

            Integer nport = new Integer(port);

            // post the comand
            try {
                HTTPPost post = new HTTPPost( host, nport, url, m_configHelper );
                post.addHeader ("User-Agent", "JSP");
                post.addHeader("Content-Type", "application/x-vgn-pmark");
                post.addHeader("Accepts", "*/*");
                post.addBodyValuePair("trigger", eventName);
                post.addBodyValuePair("mode", configType);
                int code = post.send();
                if (code != 200) {
                    throw new OMSException(post.getResponseCode() + ": " + post.getResponseMessage());
                }
            } catch (Exception e) {
                throw new OMSException(e);
            }
        }
        else {
            throw new OMSException("MCS not configured");
        }
        return;
    }
}
