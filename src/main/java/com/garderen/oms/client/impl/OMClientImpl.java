package com.garderen.oms.client.impl;

import com.garderen.cds.client.impl.CfgVarConstants;
import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.BobTalk2;
import com.garderen.common.client.util.DBUtil;
import com.garderen.common.client.util.DictAttr;
import com.garderen.common.client.util.HTTPPost;
import com.garderen.common.client.util.ISecurityConfigHelper;
import com.garderen.common.client.util.ListAttr;
import com.garderen.common.client.util.StringAttr;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.beans.IClient;
import com.garderen.oms.client.beans.IVisitor;
import com.garderen.oms.client.beans.IVisitorContext;
import com.garderen.oms.client.beans.InvalidArgException;
import com.garderen.oms.client.beans.OMSException;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is primary Client implmentation of the client API. To make connections
 * to the OMS server using http protocol you should use this client api.
 *
 * @see OMVisitorContextImpl
 * @see OMDynamicVisitor
 */

public class OMClientImpl implements IClient, CfgVarConstants
{
    /*
     * Visitor Context Meta Info Flag.
     */
    public static final int VISITORCONTEXT_METAINFO = 0x0001;

    /*
     * Visitor Context Fields Flag.
     */
    public static final int VISITORCONTEXT_FIELDS   = 0x0002;

    /*
     * Visitor Context All Flag.
     */
    public static final int VISITORCONTEXT_ALL = (VISITORCONTEXT_METAINFO | VISITORCONTEXT_FIELDS);

    /*
     * Visitor Traits Flag.
     */
    public static final int VISITOR_TRAITS = 0x0001;

    /*
     * Visitor ProfileMarks Flag.
     */
    public static final int VISITOR_PMARKS = 0x0002;

    /*
     * Visitor Segments Flag.
     */
    public static final int VISITOR_SEGMENTS = 0x0004;

    /*
     * Visitor All flag.
     */
    public static final int VISITOR_ALL = (VISITOR_TRAITS | VISITOR_PMARKS | VISITOR_SEGMENTS);

    /*
     * OMS Host URL
     */
    protected String m_host = null;

    /*
     * OMS Server port to connect to.
     */
    protected String m_port = null;

    /*
     * OMS Server port as an integer.
     */
    protected int m_nport = 0;

    /*
     * Name of the visitor table in which visitor is stored.
     */
    protected String mVisitorTable = null;

    /*
     * JVM Security configuration reference used to connect to
     * OMS Server if OMS secure server and http authentication is used.
     */
    protected ISecurityConfigHelper m_configHelper = null;

    /*
     * Local Config Implementation reference used to get OMS Cfg Var Values
     * to establish server connections.
     */
    protected LocalConfigImpl mConfig = null;

    /*
     * Utility class to assist in DB operations.
     */
    protected DBUtil dbUtil = null;

    /**
     *  OMClientImpl Constructor
     *  @param host - oms server url
     *  @param port - oms server port to connect to
     *  @param configHelper - security configuration helper to use to connect to oms server
     *  via secure http connection
     */
    public OMClientImpl(String host, String port, ISecurityConfigHelper configHelper) throws OMSException
    {
        m_host = host;
        m_port = port;
        m_nport = Integer.parseInt(m_port);
        m_configHelper = configHelper;

        mConfig = LocalConfigImpl.getInstance();

        if ( mConfig == null )
        {
            throw new IllegalStateException("LocalConfig is null");
        }

        dbUtil = new DBUtil(mConfig);

        mVisitorTable = mConfig.getConfigValue("$MYOMS$/omd/VISITOR_DB_TABLE");

        if ( mVisitorTable == null )
            throw (new OMSException("VISITOR_DB_TABLE cfg var not found"));

        if ( mVisitorTable.length() == 0 )
            throw (new OMSException("VISITOR_DB_TABLE cfg var is empty"));

    }

    /**
     * Returns the name of the visitor table.
     * @return - Name of the visitor table.
     */
    String getVisitorTable()
    {
        return mVisitorTable;
    }

    /**
     * Create a new visitor context.
     * @param vid - Visitor Id to use.
     * @param namespace - Namespace to use.
     * @return Visitor context that is created.
     *
     * @throws OMSException
     */
    public IVisitorContext createVisitorContext(String vid, String namespace)
    throws OMSException
    {
        if ( vid == null )
        {
            throw new InvalidArgException("visitorId", InvalidArgException.NULLARGUMENT);
        }
        if ( namespace == null )
        {
            throw new InvalidArgException("namespace", InvalidArgException.NULLARGUMENT);
        }

        DictAttr dreq= new DictAttr();
        DictAttr emd= new DictAttr();

        dreq.add(OMVisitorContextImpl.META_DATA, emd);
        emd.add("visitorid", vid);

        return createVisitorContextImpl(dreq, namespace);
    }

    /**
     * Create a new visitor context.
     * @param namespace - Namespace to use.
     * @return Visitor context that is created.
     *
     * @throws OMSException
     */
    public IVisitorContext createVisitorContext(String namespace)
    throws OMSException
    {
        if ( namespace == null )
        {
            throw new InvalidArgException("namespace", InvalidArgException.NULLARGUMENT);
        }

        DictAttr dreq= new DictAttr();
        DictAttr emd= new DictAttr();

        dreq.add(OMVisitorContextImpl.META_DATA, emd);
        // the visitor id propagated from the current request
        emd.add("visitorid", VignettePageContext.getRequest().getHeader("x-vgn-visitor-id"));

        return createVisitorContextImpl(dreq, namespace);
    }

    /**
     * Create a new visitor context specifying a context id.
     * @param namespace - Namespace to use.
     * @param cid - Visitor Context Id to use.
     * @return Visitor context that is created.
     *
     * @throws OMSException
     */
    public IVisitorContext createVisitorContextWithId(String namespace, String cid)
    throws OMSException
    {
        if ( namespace == null )
        {
            throw new InvalidArgException("namespace", InvalidArgException.NULLARGUMENT);
        }
        if ( cid == null )
        {
            throw new InvalidArgException("contextId", InvalidArgException.NULLARGUMENT);
        }

        DictAttr dreq= new DictAttr();
        DictAttr emd= new DictAttr();

        dreq.add(OMVisitorContextImpl.META_DATA, emd);

        return createVisitorContextWithIdImpl(dreq, namespace, cid);
    }

    /**
     * Create a new visitor context specifying a visitor id and context id.
     * @param vid - Visitor Id to use.
     * @param namespace - namespace to use.
     * @param cid - Context Id to use.
     * @return Visitor context that is created.
     *
     * @throws OMSException
     */
    public IVisitorContext createVisitorContextWithId(String vid, String namespace, String cid)
    throws OMSException
    {
        if ( vid == null )
        {
            throw new InvalidArgException("visitorId", InvalidArgException.NULLARGUMENT);
        }
        if ( namespace == null )
        {
            throw new InvalidArgException("namespace", InvalidArgException.NULLARGUMENT);
        }
        if ( cid == null )
        {
            throw new InvalidArgException("contextId", InvalidArgException.NULLARGUMENT);
        }

        DictAttr dreq= new DictAttr();
        DictAttr emd= new DictAttr();

        dreq.add(OMVisitorContextImpl.META_DATA, emd);
        emd.add("visitorid", vid);

        return createVisitorContextWithIdImpl(dreq, namespace, cid);
    }

    /**
     * removes a cached visitor from the server
     *
     * @param vid the visitor id.
     * @throws OMSException
     */
    public void decacheVisitor(String vid)
    throws OMSException
    {
        String url= "/decacheVisitor/";
        String body = null;
        if ( vid != null )
        {
            url = new StringBuffer().append(url).append(URLEncoder.encode(vid)).toString();
        }
        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(body);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }


    /**
     * removes a cached context from the server
     *
     * @param context the context id .
     * @throws OMSException
     */
    public void decacheVisitorContext(String context)
    throws OMSException
    {
        StringBuffer url = new StringBuffer().append("/decacheContext/");
        String body = null;
        if ( context != null )
        {
            url.append(URLEncoder.encode(context));
        }

        try
        {
            HTTPPost msg = new HTTPPost(m_host, m_nport, url.toString(), m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(body);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }

    /**
     * Retrieve an instance of a visitor for a specific visitor id.
     * @param vid - Visitor Id to use.
     * @return Visitor instance that is created.
     *
     * @throws OMSException
     */
    public IVisitor getVisitor(String vid)
    throws OMSException
    {
        int what= VISITOR_ALL;
        IVisitor viz= null;
        String url = "/visitor/";

        if ( vid == null )
        {
            throw new InvalidArgException("visitorId", InvalidArgException.NULLARGUMENT);
        }
        if ( vid != null )
        {
            url = new StringBuffer().append(url).append(URLEncoder.encode(vid)).toString();
        }

        char ch= '?';

        if ( (what & VISITOR_TRAITS) != 0 )
        {
            url= new StringBuffer().append(url).append(ch)
                                   .append("TRAITS").toString();
            ch= '&';
        }

        if ( (what & VISITOR_PMARKS) != 0 )
        {
            url= new StringBuffer().append(url).append(ch)
                                   .append("PMARKS").toString();
            ch= '&';
        }

        if ( (what & VISITOR_SEGMENTS) != 0 )
        {
            url= new StringBuffer().append(url).append(ch)
                                   .append("SEGMENTS").toString();
            ch= '&';
        }

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(null);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }

            DictAttr req= (DictAttr)BobTalk2.parseResponse(msg.getBody().getBytes());

            viz= new OMDynamicVisitor(this, VISITOR_ALL, req);
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
        return viz;
    }

    /**
     * Called locally within this class to internally create a new visitor context.
     * @param dreq - attribute dictionary with the contexts data members.
     * @param namespace - NameSpace to use.
     * @return Visitor Context that was created.
     *
     * @throws OMSException
     */
    protected IVisitorContext createVisitorContextImpl(DictAttr dreq, String namespace)
    throws OMSException
    {
        IVisitorContext vc = null;

        String url = "/createContext/";

        if ( namespace != null )
        {
            url = new StringBuffer().append(url).append(URLEncoder.encode(namespace)).toString();
        }

        if ( namespace == null )
        {
            throw new InvalidArgException("namespace", InvalidArgException.NULLARGUMENT);
        }

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-attr");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(dreq.toString(true));

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }

            DictAttr resp= (DictAttr)BobTalk2.parseResponse(msg.getBody().getBytes());

            vc = new OMVisitorContextImpl(this, VISITORCONTEXT_ALL, namespace, resp);
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }

        return vc;
    }

    /**
     * Called locally within this class to internally create a new visitor context
     * with a given context id.
     * @param dreq - attribute dictionary with the contexts data members.
     * @param namespace - NameSpace to use.
     * @param cid - Context Id to use when creating the  visitor context.
     * @return Visitor Context that was created.
     *
     * @throws OMSException
     */
    protected IVisitorContext createVisitorContextWithIdImpl(DictAttr dreq,
                                                             String namespace, 
                                                             String cid)
    throws OMSException
    {
        IVisitorContext vc = null;

        if ( namespace == null )
        {
            throw new InvalidArgException("namespace", InvalidArgException.NULLARGUMENT);
        }
        if ( cid == null )
        {
            throw new InvalidArgException("contextId", InvalidArgException.NULLARGUMENT);
        }

        String url = "/createContext/";

        url = new StringBuffer().append(url).append(URLEncoder.encode(cid))
                                .append("/").toString();

        url = new StringBuffer().append(url).append(URLEncoder.encode(namespace)).toString();

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-attr");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(dreq.toString(true));

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }

            DictAttr resp= (DictAttr)BobTalk2.parseResponse(msg.getBody().getBytes());

            vc = new OMVisitorContextImpl(this, VISITORCONTEXT_ALL, namespace, resp);
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
        return vc;
    }

    /**
     * Retrieve an instance of a visitor context for a specific context id
     * and namespace.
     * @param cid - Context Id to use.
     * @param namespace - Namespace  to use.
     * @return Visitor Context instance that was created.
     *
     * @throws OMSException
     */
    public IVisitorContext getVisitorContext(String cid, String namespace)
    throws OMSException
    {
        IVisitorContext vc = null;

        if ( cid == null )
        {
            throw new InvalidArgException("contextId", InvalidArgException.NULLARGUMENT);
        }

        if ( cid.length() == 0 )
        {
            throw new InvalidArgException("contextId", InvalidArgException.NULLARGUMENT);
        }

        if ( namespace == null )
        {
            throw new InvalidArgException("namespace", InvalidArgException.NULLARGUMENT);
        }

        String url = "/context/";

        url = new StringBuffer().append(url).append(URLEncoder.encode(cid))
                                .append("/").toString();
        url = new StringBuffer().append(url).append(URLEncoder.encode(namespace)).toString();

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(null);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }

            DictAttr resp= (DictAttr)BobTalk2.parseResponse(msg.getBody().getBytes());

            vc = new OMVisitorContextImpl(this, VISITORCONTEXT_ALL, namespace, resp);
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }

        return vc;
    }

    /**
     * Called internally within this class to update context properties specified by a 
     * visitor context implementation.
     * @param context - Visitor Context Implmentation to update the context associated 
     * with it.
     *
     * @throws OMSException
     */
    void updateVisitorContext(OMVisitorContextImpl context)
    throws OMSException
    {
        String url= "/modifyContext/";
        String cid= context.getContextId();
        String namespace= context.getNameSpace();

        url = new StringBuffer().append(url).append(URLEncoder.encode(cid))
                                .append("/").toString();
        url = new StringBuffer().append(url).append(URLEncoder.encode(namespace)).toString();

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-attr");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(context.updates().toString(true));

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }

            DictAttr resp= (DictAttr)BobTalk2.parseResponse(msg.getBody().getBytes());

            context.fromAttr(this, VISITORCONTEXT_ALL, namespace, resp);
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }

    /**
     * Create a new Profile Mark for a specific visitor id and category key.
     * @param vid - VisitorId to associate with the profile mark
     * @param pmark - Category Key of the new profile mark (csv delimited string)
     * @param contentId - ContentId of the profile mark (set to null to exclude)
     * @param time - Time recorded in milliseconds for profile mark
     * @param channelId - Channel Id to associate with the new profile mark
     *
     * @throws OMSException
     */
    public void profileMark(String vid, String pmark, String contentId,
                            long time, int channelId)
        throws OMSException
    {
        String url= "/recordEvents";
        String body= null;
        long ltime = time;

        if ( ltime < 0 )
        {
            ltime = Utilities.getTime();
        }

        if ( contentId == null )
        {
            body = new StringBuffer().append("PM\t").append(URLEncoder.encode(vid))
                                     .append("\t").append(ltime).append("\t")
                                     .append(channelId).append("\t")
                                     .append(pmark).append("\r\n").toString();
        }
        else
        {
            body = new StringBuffer().append("PC\t").append(URLEncoder.encode(vid))
                                     .append("\t").append(ltime).append("\t")
                                     .append(channelId).append("\t")
                                     .append(URLEncoder.encode(contentId))
                                     .append("\t").append(pmark).append("\r\n").toString();
        }

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-pmark");
            msg.addHeader("Accepts", "*/*");
            msg.setBody(body);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }


    /**
     * Reset (remove) profile mark or marks for a visitor
     * @param vid - VisitorId to associate with the profile mark
     * @param pmark - Category Key of the new profile mark (csv delimited string)
     * @param time - Time to set event recorded for profile mark
     *
     * @throws OMSException
     */
    public void profileMarkReset(String vid, String pmark, long time)
    throws OMSException
    {
        String url= "/recordEvents";
        String body= "";
        long ltime = time;

        if ( ltime < 0)
        {
            ltime = Utilities.getTime();
        }

        if ( pmark == null )
        {
            // reset all visitor pmarks
            body = new StringBuffer().append("PR\t").append(URLEncoder.encode(vid))
                                     .append("\t").append(ltime).append("\r\n").toString();
        }
        else
        {
            // reset the visitor (and all his suggested categories) parent pmarks
            body = new StringBuffer().append("PR\t").append(URLEncoder.encode(vid))
                                     .append("\t").append(ltime).append("\t")
                                     .append(pmark).append("\r\n").toString();
        }

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-pmark");
            msg.addHeader("Accepts", "*/*");
            msg.setBody(body);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }


    /**
     * Set the profile weight of a suggested category on an identified category 
     * pmark. This effectively sets the count on a base category if one exists.
     * @param vid - VisitorId to associate with the profile mark
     * @param pmark - Parent category to identify the category pmark
     * @param count - count or weight to set
     * @param time - Time to set event recorded for profile mark
     *
     * @throws OMSException
     */
    public void profileMarkSet(String vid, String pmark, long count, long time)
    throws OMSException
    {
        String url= "/recordEvents";
        String body= "";
        long ltime = time;

        if ( ltime < 0 )
        {
            ltime = Utilities.getTime();
        }

        body = new StringBuffer().append("PS\t").append(URLEncoder.encode(vid))
                                 .append("\t").append(ltime).append("\t")
                                 .append(pmark).append("\t").append(count).append("\r\n")
                                 .toString();

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-pmark");
            msg.addHeader("Accepts", "*/*");
            msg.setBody(body);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }

    /**
     * Allows updating visitor profiles based on selected input information. This can be
     * for instance a userid and passwd from an authentication that gets a username
     * from that operation.
     *
     * @param visitorId - visitor Id.
     * @param userinfo - trait name to use to find any existing visitor.
     * @param val - trait value name to map the visitorId to.
     *
     * @throws OMSException
     */
    public void mapToVisitor(String visitorId, String userinfo, String val)
    throws OMSException
    {
        String url= "/recordEvents";
        String body= new StringBuffer().append("IM\t").append(URLEncoder.encode(visitorId))
                                       .append("\t")
                                       .append(Utilities.getTime())
                                       .append("\t0\t0\t")
                                       .append(URLEncoder.encode(userinfo)).append("\t")
                                       .append(URLEncoder.encode(val)).append("\r\n")
                                       .toString();

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-pmark");
            msg.addHeader("Accepts", "*/*");
            msg.setBody(body);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }

    /**
     * Returns the names of the context namespaces known to the OMS.
     *
     * @return enumeration of namespace names.
     * @throws OMSException
     */
    public Enumeration getContextNamespaces()
    throws OMSException
    {
        Enumeration e= null;

        String url= "/contextNamespaces";

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "application/x-vgn-attr");
            msg.setBody(null);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }

            ListAttr resp= (ListAttr)BobTalk2.parseResponse(msg.getBody().getBytes());

            e= resp.elements();

            Vector v= new Vector();

            for ( Enumeration e1= resp.elements(); e1.hasMoreElements(); )
            {
                StringAttr a= (StringAttr)e1.nextElement();

                v.add(a.getValue());
            }

            e= v.elements();
        }
        catch ( Exception ex )
        {
            throw new OMSException(ex);
        }

        return e;
    }

    /**
     * Instructs the OMS to refresh its list of context namespaces. This is useful
     * if namespaces are added to a system while it is running to keep the OMS
     * from going unsynchronized.
     *
     * @throws OMSException
     */
    public void refreshContextNamespaces()
    throws OMSException
    {
        String url= "/refreshContextNamespaces";

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "*/*");
            msg.setBody(null);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e.getMessage());
        }
    }

    /**
     * Instructs the OMS to refresh its list of visitor traits. This is useful
     * if triats are added or dropped from a system while it is running to keep the
     * OMS from going unsynchronized.
     *
     * @throws OMSException
     */
    public void refreshVisitorTraits(String droppedTraits[])
    throws OMSException
    {
        String url= "/refreshVisitorTraits";

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "*/*");
            if ((droppedTraits == null) || (droppedTraits.length <= 0))
            {
                msg.setBody(null);
            }
            else
            {
                ListAttr list = new ListAttr(droppedTraits);
                msg.setBody(list.toString(true));
            }

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }

    /**
     * Returns a status on the running OMS.
     *
     * @returns status of the OMS.
     * @throws OMSException
     */
    public String status()
    throws OMSException
    {
        String s= null;
        String url= "/status";

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Accepts", "*/*");
            msg.setBody(null);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }

            s= msg.getBody();
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
        return s;
    }

    /**
     * Record any events that takes place in an application layer that needs to be
     * recorded against a visitor. This will effectivly call the Event recording mechanism
     * provided in OMS to operate profile marks and events passed in. The OMS has
     * the rules to translate these application values to profile marks and events
     * operated against the visitor specified.
     * <p>
     * The event application values list is value followed by category pmark, followed
     * by value and category pmark etc. Example:
     * {"hello", "myrule:category\a\b", "123", "myrule:category\a\c"}
     *
     * @param vid - visitor Id.
     * @param type - type of the event.
     * @param eventAppValues - values passed in by the application layer, normally web
     * page elements which has been implemented to call the OMS to record an event.
     * @param time - Time recorded in milliseconds for profile mark
     * @param channelId - Channel Id to associate with the new profile mark
     *
     * @throws OMSException
     */
    public void applicationEvent(String vid, String type,
                                 String eventAppValues[], long time, int channelId)
    throws OMSException
    {
        String url = "/recordEvents";
        long ltime = time;

        if ( ltime < 0 )
        {
            ltime = Utilities.getTime();
        }

        if ( vid == null )
        {
            throw new InvalidArgException("visitorId", InvalidArgException.NULLARGUMENT);
        }

        if ( type == null )
        {
            throw new InvalidArgException("type", InvalidArgException.NULLARGUMENT);
        }

        String body = new StringBuffer().append("AE\t")
                                        .append(URLEncoder.encode(vid))
                                        .append("\t")
                                        .append(ltime)
                                        .append("\t")
                                        .append(channelId)
                                        .append("\t")
                                        .append(URLEncoder.encode(type)).toString();

        if ( eventAppValues != null )
        {
            for ( int ii=0; ii < eventAppValues.length; ii++ )
            {
                body = new StringBuffer().append(body).append("\t")
                                         .append(URLEncoder.encode(eventAppValues[ii])).toString();
            }
        }

        body = new StringBuffer().append(body).append("\r\n").toString();

        try
        {
            HTTPPost msg= new HTTPPost(m_host, m_nport, url, m_configHelper);

            msg.addHeader("User-Agent", "JSP");
            msg.addHeader("Content-Type", "application/x-vgn-pmark");
            msg.addHeader("Accepts", "*/*");
            msg.setBody(body);

            int status= msg.send();

            if ( status != 200 )
            {
                throw new OMSException(
                    new StringBuffer().append(msg.getResponseCode()).append(": ")
                                      .append(msg.getResponseMessage()).toString());
            }
        }
        catch ( Exception e )
        {
            throw new OMSException(e);
        }
    }

    /**
     * Returns the current active table map for segment membership
     * @param vgn_sg_map_info name of table containing active info
     * @return name of segment membership table
     */
    protected String activeMap(String vgn_sg_map_info)  throws Exception
    {
        String activeMap = null;
        DBConnectionManager conn = DBConnectionManager.getInstance();
        Connection c = conn.getConnection("visitor");
        try
        {
            Statement s = c.createStatement();
            try
            {
                String query =
                    new StringBuffer().append("select ActiveTable from ") 
                                      .append(vgn_sg_map_info).toString();
                ResultSet r = s.executeQuery(query);
                if (r.next()) activeMap = r.getString("ActiveTable");
                if (activeMap == null)
                    throw(new Exception("unable to get ActiveTable from vgn_sg_map_info"));
            }
            finally
            {
                s.close();
            }
        }
        finally
        {
            conn.freeConnection("visitor",c);
        }
        return activeMap;
    }


    /**
     * Common implementation of searchSegmentSQL
     * @param traits an array of names of visitor profiles traits
     * @param segmentId segment ID or null to get all visitors
     * @return arbitrary SQL statement
     * @see searchSegmentSQL
     */
    protected String searchSegmentSQL(String[] traits, Long segmentId) throws OMSException
    {
        if (traits == null)              throw(new InvalidArgException("traits",InvalidArgException.NULLARGUMENT));
        if (traits.length <= 0)          throw(new InvalidArgException("traits",InvalidArgException.EMPTYARRAY));

        String visDbSvr      = mConfig.getConfigValue             ("$MYOMS$/omd/VISITOR_DB_SERVER");
        String visDb         = mConfig.getConfigValue             ("$MYOMS$/omd/VISITOR_DB_DATABASE");
        String tplDbSvr      = mConfig.getConfigValueInterpOnly   ("/cms/bob/TEMPLATE_SYSTEM_DB_SERVER");
        String tplDb         = mConfig.getConfigValueInterpOnly   ("/cms/bob/TEMPLATE_SYSTEM_DB_DATABASE");

        boolean visAndSysDbAreTogether = visDbSvr.equals(tplDbSvr) && visDb.equals(tplDb);

        try
        {
            String vgn_ur = getVisitorTable();
            String vgn_sg_map_info = "vgn_sg_map_info";

            if ( visAndSysDbAreTogether )
            {
                vgn_ur                 = dbUtil.sysUserTableName(vgn_ur);
                vgn_sg_map_info        = dbUtil.sysUserTableName(vgn_sg_map_info);
            }

            String vgn_sg_map_X    = activeMap(vgn_sg_map_info);

            if ( visAndSysDbAreTogether )
            {
                vgn_sg_map_X       = dbUtil.sysUserTableName(vgn_sg_map_X);
            }

            String query = "select ";

            for (int ii = 0; ii < traits.length; ii++)
            {
                if (ii != 0) query = new StringBuffer().append(query)
                                                       .append(", ").toString();

                query = new StringBuffer().append(query)
                                          .append("ur.").append(traits[ii])
                                          .append(" \"").append(traits[ii])
                                          .append("\"").toString();        
            }

            query = new StringBuffer().append(query)
                                      .append(" from ")
                                      .append(vgn_ur).append(" ur").toString();

            if (segmentId != null)
            {
                query = new StringBuffer().append(query).append(", ")
                                          .append(vgn_sg_map_X)
                                          .append(" map where map.SegmentId = ")
                                          .append(segmentId).append(" and ur.userid = map.UserId").toString(); 
            }
            return query;
        }
        catch (Exception e) { throw (new OMSException(e)); }
    }

    /**
     * Gets SQL required to get profile traits for all visitors
     * @param traits an array of names of visitor profiles traits
     * @return arbitrary SQL statement
     */
    public String searchSegmentSQL(String[] traits) throws OMSException
    {
        return searchSegmentSQL(traits,(Long)null);
    }

    /**
     * Constsructs SQL for getting traits for a given segment
     * @param traits an array of names of visitor profiles traits
     * @param segmentId ID of the segment of interest
     * @return arbitrary SQL statement
     */
    public String searchSegmentSQL(String[] traits, long segmentId) throws OMSException
    {
        return searchSegmentSQL(traits, new Long(segmentId));
    }

    /**
     * Gets SQL required to get profile traits for visitors in a given segment by name
     * @param traits an array of names of visitor profiles traits
     * @param segment name of segment of interest
     * @return arbitrary SQL statement
     */
    public String searchSegmentSQL(String[] traits, String segment) throws OMSException
    {
        if (segment == null) throw(new InvalidArgException("segment",InvalidArgException.NULLARGUMENT));

        Long id = null;
        try
        {
                DBConnectionManager connMgr = DBConnectionManager.getInstance();
                Connection c = connMgr.getConnection("system-internal");

                try
                {
                        PreparedStatement s = c.prepareStatement("SELECT SegmentId FROM vgn_sg WHERE Name = ?");

                        try
                        {
                                s.setString(1, segment);

                                ResultSet r = s.executeQuery();

                                if (r.next())
                                {
                                        id = new Long(r.getString("SegmentId"));
                                }

                                if (id == null)
                                {
                                        throw(new OMSException("could not find segment id from segment name"));
                                }
                        } finally
                        {
                           s.close();
                        }
                } finally
                {
                        connMgr.freeConnection("system-internal", c);
                }
         }
         catch (Exception e) { throw (new OMSException(e)); }

         return searchSegmentSQL(traits, id);
        
    }
}
