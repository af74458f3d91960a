/*
 * Wraps a visitor context received from an OMClientImpl as a nested attribute dictionary, serving
 * reads from that local copy and recording edits in a separate updates dictionary that commit()
 * passes back to the client. The constructor loads the data through fromAttr, which folds
 * PrivilegedData entries into CommonData, then stores the URL-encoded context id on the current
 * request. Fields live under CommonData with lowercase keys. Setters write both the local copy and
 * the Modify or MetaData section of updates, and deletions are listed under Delete. Bits in m_what
 * decide whether metadata and fields may be read, and track() can also emit a context cookie.
 */
package com.garderen.oms.client.impl;

import com.garderen.common.client.util.BobAttr;
import com.garderen.common.client.util.DictAttr;
import com.garderen.common.client.util.ListAttr;
import com.garderen.common.client.util.NilAttr;
import com.garderen.common.client.util.StringAttr;
import com.garderen.common.client.util.StringList;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.beans.IVisitorContext;
import com.garderen.oms.client.beans.InvalidArgException;
import com.garderen.oms.client.beans.InvalidStateException;
import com.garderen.oms.client.beans.OMSException;
import com.garderen.oms.client.beans.VisitorContextException;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class OMVisitorContextImpl implements IVisitorContext {
    /**
     * Cookie name written by track() when cookie tracking is on; the cookie value is the
     * URL-encoded context id.
     */
    private static final String VGN_VISITOR_CONTEXT_ID_COOKIE_NAME = "vgncontext";

    /**
     * Section keys: MetaData, CommonData and PrivilegedData appear in the attributes dictionary,
     * while MetaData, Modify and Delete are the sections of the pending updates dictionary.
     */
    public static final String META_DATA = "MetaData";
    public static final String COMMON_DATA = "CommonData";
    public static final String PRIVILEGED_DATA = "PrivilegedData";
    public static final String MODIFY_DATA = "Modify";
    public static final String DELETE_DATA = "Delete";

    /**
     * m_attributes is the local view of the context; m_updates holds changes made since the last
     * fromAttr, is created lazily by updates() and is cleared on reload.
     */
    DictAttr m_attributes = null, m_updates = null;

    OMClientImpl m_client = null;

    /**
     * Bit flags tested against OMClientImpl.VISITORCONTEXT_METAINFO and VISITORCONTEXT_FIELDS.
     */
    int m_what = 0;

    String m_namespace = null;

    /**
     * fromAttr must run first because getContextId reads MetaData from the state it sets; that
     * call also needs the METAINFO bit in what, so construction fails without it or when the id is
     * null or empty.
     */
    OMVisitorContextImpl(OMClientImpl client, int what, String namespace, DictAttr attributes) throws OMSException {
        fromAttr(client, what, namespace, attributes);

        // set the context id
        String contextId = getContextId();
        if(contextId == null || contextId.length() == 0)
            throw new OMSException("Could not obtain contextId");
        HttpServletRequest request = VignettePageContext.getRequest();
        String visitorContextAttribute = "com.garderen.x-vgn-session-id";
        // The single-argument encode uses the platform default charset; the result goes under the
        // same request attribute that track() sets.
        String encodedContextId = URLEncoder.encode(contextId);
        request.setAttribute(visitorContextAttribute, encodedContextId);
    }

    /**
       Deletes the cached visitor context by issuing a server-side include
       of the cache delete operation.
    */
    public String deleteCache() throws OMSException {
        String output = null;
        // Builds the cache-delete include URL with its argument set to "context" and returns the
        // output of including it in the current request.
        output = Utilities.addSimpleQueryString(
            SSF.CACHE_DELETE_SSF, 
            SSF.CACHEDELETE_ARG_NAME, 
            "context" 
            );
        HttpServletRequest request = VignettePageContext.getRequest();
        return Utilities.serverSideInclude(request, output);
    }


    /**
     * Loads or reloads state. On reload the existing dictionary object is cleared and refilled
     * rather than replaced. The client and namespace checks come after that, so a null client or
     * namespace throws with the new attributes already in place and the old client, flags and
     * namespace kept.
     */
    void fromAttr(OMClientImpl client, int what, String namespace, DictAttr attributes) throws OMSException {
        if(attributes == null)
            throw new InvalidStateException("attributes", InvalidStateException.UNEXPECTEDNULL);
        if(m_attributes != null) {
            m_attributes.clear();
            m_attributes.add(attributes);
        } else m_attributes = attributes;
        if(m_attributes == null)
            throw new InvalidStateException("attributes", InvalidStateException.UNEXPECTEDNULL);

        if(client == null)
            throw new InvalidStateException("client", InvalidStateException.UNEXPECTEDNULL);
        if(namespace == null)
            throw new InvalidStateException("namespace", InvalidStateException.UNEXPECTEDNULL);

        /*
        Merge PrivilegedData (if it exists) into CommonData
        */
        if (attributes().containsKey( PRIVILEGED_DATA ) ) {
            DictAttr privilegedData = attributes().getDict( PRIVILEGED_DATA );
            if ( !attributes().containsKey( COMMON_DATA ) ) {
                attributes().put( COMMON_DATA, new DictAttr() );
            }
            Enumeration e = privilegedData.keys();
            while ( e.hasMoreElements() ) {
                String key = (String)e.nextElement();
                String value = privilegedData.getString( key );
                attributes().getDict( COMMON_DATA ).put( key, value );
            }
        }
        m_client = client;
        m_what = what;
        m_namespace = namespace;
        // Pending changes not yet committed are dropped on reload.
        if(m_updates != null)
            m_updates.clear();
    }

    /**
     * Guard for every metadata getter and for setTimeout and setVisitorId; terminate() skips it.
     */
    void checkMetaInfo() throws OMSException {
        if((m_what & OMClientImpl.VISITORCONTEXT_METAINFO) == 0)
            throw new VisitorContextException(VisitorContextException.NOMETAINFO);
    }

    DictAttr attributes() throws OMSException {
        if(m_attributes == null)
            throw new InvalidStateException("attributes", InvalidStateException.UNEXPECTEDNULL);
        return m_attributes;
    }

    DictAttr updates() throws OMSException {
        if(m_updates == null)
            m_updates = new DictAttr();
        return m_updates;
    }

    /**
     * A context whose attributes lack MetaData fails here instead of returning null.
     */
    DictAttr getMetaData() throws OMSException {
        if (!attributes().containsKey(META_DATA))
            throw new InvalidStateException(META_DATA);
        return attributes().getDict(META_DATA);
    }

    public String getContextId() throws OMSException {
        checkMetaInfo();
        return getMetaData().getString("contextid");
    }

    public String getNameSpace() {
        return m_namespace;
    }

    public void commit() throws OMSException {
        m_client.updateVisitorContext(this);
    }

    /**
     * Sets lifetime to -1 in the local metadata, so getTimeout() then reports -1, and records the
     * same value in the MetaData section of updates for the next commit().
     */
    public void terminate() throws OMSException {
        getMetaData().put("lifetime", -1);
        if (!updates().containsKey(META_DATA))
            updates().put(META_DATA, new DictAttr());
        updates().getDict(META_DATA).put("lifetime", -1);
    }


    public Date getCreationTime() throws OMSException {
        checkMetaInfo();
        return getMetaData().getDate("created").toDate();
    }

    public Date getLastAccessTime() throws OMSException {
        checkMetaInfo();
        return getMetaData().getDate("lastaccess").toDate();
    }

    /**
     * The minutes value is stored as lifetime both locally and in the pending MetaData updates.
     */
    public void setTimeout(int minutes) throws OMSException {
        checkMetaInfo();
        getMetaData().put("lifetime", minutes);
        if(!updates().containsKey(META_DATA))
            updates().put(META_DATA, new DictAttr());
        updates().getDict(META_DATA).put("lifetime", minutes);
    }

    public int getTimeout() throws OMSException {
        checkMetaInfo();
        return getMetaData().getInt("lifetime").getValue();
    }

    /**
     * Keys are lowercased with the default locale, so "Color" and "color" name the same field; the
     * value goes into CommonData and into the Modify updates.
     */
    public void setField(String key, String value) throws OMSException {
        if(key == null)
            throw new InvalidArgException("key", InvalidArgException.NULLARGUMENT);
        if(value == null)
            throw new InvalidArgException("value", InvalidArgException.NULLARGUMENT);
        // force lowercase key
        String lower = key.toLowerCase();


        if (!attributes().containsKey(COMMON_DATA))
            attributes().put(COMMON_DATA, new DictAttr());
        if (!updates().containsKey(MODIFY_DATA))
            updates().put(MODIFY_DATA, new DictAttr());
        attributes().getDict(COMMON_DATA).put(lower, value);
        updates().getDict(MODIFY_DATA).put(lower, value);
    }

    public void setField(String key, String[] values) throws OMSException {
        if(key == null)
            throw new InvalidArgException("key", InvalidArgException.NULLARGUMENT);
        if(values == null)
            throw new InvalidArgException("values", InvalidArgException.NULLARGUMENT);
        // An empty array is rejected rather than stored as an empty list.
        if(values.length == 0)
            throw new InvalidArgException("values", InvalidArgException.EMPTYARRAY);

        ListAttr list = new ListAttr();
        list.add(values);

        // force lowercase key
        String lower = key.toLowerCase();

        if (!attributes().containsKey(COMMON_DATA))
            attributes().put(COMMON_DATA, new DictAttr());
        if (!updates().containsKey(MODIFY_DATA))
            updates().put(MODIFY_DATA, new DictAttr());
        // The same ListAttr instance is stored in both the local view and the updates.
        attributes().getDict(COMMON_DATA).put(lower, list);
        updates().getDict(MODIFY_DATA).put(lower, list);
    }

    /**
     * Every key and value of the table is cast to String, so a non-String entry ends the call with
     * ClassCastException before anything is stored.
     */
    public void setField(String key, Hashtable values) throws OMSException {
        if (key == null)
            throw new InvalidArgException("key", InvalidArgException.NULLARGUMENT);
        if (values == null)
            throw new InvalidArgException("values", InvalidArgException.NULLARGUMENT);
        if (values.isEmpty())
            throw new InvalidArgException("values", InvalidArgException.EMPTYARRAY);

        DictAttr dict = new DictAttr();
        
        Enumeration e = values.keys();
        while(e.hasMoreElements()) {
            String key1 = (String)e.nextElement();
            dict.add(key1, (String)values.get(key1));
        }

        // force lowercase key
        String lower = key.toLowerCase();

        if (!attributes().containsKey(COMMON_DATA))
            attributes().put(COMMON_DATA, new DictAttr());
        if (!updates().containsKey(MODIFY_DATA))
            updates().put(MODIFY_DATA, new DictAttr());
        attributes().getDict(COMMON_DATA).put(lower, dict);
        updates().getDict(MODIFY_DATA).put(lower, dict);
    }

    /**
     * Unlike getField, this call does not check the FIELDS bit.
     */
    public Enumeration getFields() throws OMSException {
        return attributes().getDict(COMMON_DATA).keys();
    }

    /**
     * Needs the FIELDS bit in m_what. Converts the stored attribute back to a Java type:
     * StringAttr gives a String, ListAttr an array, DictAttr a Hashtable of strings and NilAttr
     * null. Any other type throws, and a missing key throws NOTFOUND naming the caller's
     * original-case key.
     */
    public Object getField(String key) throws OMSException {
        if(key == null)
            throw new InvalidArgException("key", InvalidArgException.NULLARGUMENT);
        if((m_what & OMClientImpl.VISITORCONTEXT_FIELDS) == 0)
            throw new VisitorContextException(VisitorContextException.FIELDS);
        String lower = key.toLowerCase();
        BobAttr attr = attributes().getDict(COMMON_DATA).get(lower);
        if(attr != null) {
            if(attr instanceof StringAttr)
                return ((StringAttr) attr).getValue();
            else if(attr instanceof ListAttr) {
                StringList lattr = ((ListAttr) attr).toStringList();
                return lattr.toArray();
            }
            else if(attr instanceof DictAttr) {
                DictAttr dictattr = (DictAttr)attr;
                Hashtable hash = new Hashtable();
                Enumeration e = dictattr.keys();
                while(e.hasMoreElements()) {
                    String key2 = (String)e.nextElement();
                    hash.put(key2, dictattr.getString(key2));
                }
                return hash;
            }
            else if (attr instanceof NilAttr)
                return null;
            throw new InvalidStateException(InvalidStateException.UNKNOWNDATATYPE);
        }
        throw new InvalidArgException(key, InvalidArgException.NOTFOUND);
    }

    /**
     * The lowercase name is appended to the Delete list even when no such field existed, so
     * deleting the same field twice lists it twice.
     */
    public void deleteField(String field) throws OMSException {
        if(field == null)
            throw new InvalidArgException("field", InvalidArgException.NULLARGUMENT);
        // fields are stored under lowercase keys
        String lower = field.toLowerCase();
        if(attributes().containsKey(COMMON_DATA))
            attributes().getDict(COMMON_DATA).remove(lower);
        if(!updates().containsKey(DELETE_DATA))
            updates().put(DELETE_DATA, new ListAttr());
        updates().getList(DELETE_DATA).add(lower);
    }

    /**
     * Deletes in array order, so a null element throws at that point and leaves the earlier fields
     * already deleted.
     */
    public void deleteFields(String[] fields) throws OMSException {
        if(fields == null)
            throw new InvalidArgException("fields", InvalidArgException.NULLARGUMENT);
        for(int ii = 0; ii < fields.length; ii++)
            deleteField(fields[ii]);
    }

    public String getVisitorId() throws OMSException {
        checkMetaInfo();
        return getMetaData().getString("visitorid");
    }

    /**
     * The id is not null-checked and is written both locally and into the pending MetaData
     * updates.
     */
    public void setVisitorId(String visitorId) throws OMSException {
        checkMetaInfo();
        getMetaData().put("visitorid", visitorId);
        if (!updates().containsKey(META_DATA))
            updates().put(META_DATA, new DictAttr());
        updates().getDict(META_DATA).put("visitorid", visitorId);
    }

    public void track() throws OMSException {

        // check the context id
        String contextId = getContextId();
        if(contextId == null || contextId.length() == 0)
            throw new OMSException("Could not obtain contextId");

        HttpServletRequest request = VignettePageContext.getRequest();
        // set the context id
        String encodedContextId = URLEncoder.encode(contextId);

        // With cookie tracking, the path comes from a request header and defaults to "/", and any
        // extra attributes header is appended. For example, id "a b" with neither header gives
        // "vgncontext=a+b; path=/".
        if (Utilities.isCookieTracking()) {
            String cookiePath = request.getHeader("x-vgn-pzn-cookie-path");
            if (cookiePath == null) 
                cookiePath = "/";
            String cookieVars = request.getHeader("x-vgn-pzn-cookie-vars");
            String cookieStr = new StringBuffer(VGN_VISITOR_CONTEXT_ID_COOKIE_NAME).append("=").append(encodedContextId)
                                                .append("; path=").append(cookiePath).toString();
            if (cookieVars != null)
                cookieStr = new StringBuffer(cookieStr).append("; ").append(cookieVars).toString();
            HttpServletResponse response = VignettePageContext.getResponse();
            // setHeader replaces any Set-Cookie header already set on the response rather than
            // adding a second one.
            response.setHeader("Set-Cookie", cookieStr);
        }
        
        // The request attribute is set whether or not cookie tracking is on.
        String visitorContextAttribute = "com.garderen.x-vgn-session-id";
        request.setAttribute(visitorContextAttribute, encodedContextId);
    }

}
