/*
 * Names the server-side commands and their query argument names; OMVisitorImpl builds each block
 * by adding argument name/value pairs to a command name with Utilities.addSimpleQueryString, then
 * wraps the result with Utilities.serverSideInclude.
 */
package com.garderen.oms.client.impl;

/**
 * Internal OMS SSF string constants
 */


class SSF
{
protected static final String CURL_PZN_SSF				 = "curl_pzn";
protected static final String COMPONENT_PZN_SSF			 = "component_pzn";
protected static final String PERSONALIZE_SSF			 = "personalize";
/**
 * The update, set and reset commands all carry CCV; set also adds COUNT, and reset may omit CCV to
 * affect all categories.
 */
protected static final String UPDATE_PROFILE_MARK_SSF    = "update_ucs";
protected static final String SET_PROFILE_MARK_SSF    	 = "set_ucs";
protected static final String RESET_PROFILE_MARK_SSF     = "reset_ucs";
protected static final String CACHE_DELETE_SSF           = "cache_delete";
protected static final String APPLICATION_EVENT_SSF      = "fillLocation";

protected static final String SPEC_ARG_NAME				 = "spec";
protected static final String ENC_ARG_NAME				 = "enc";
/**
 * Holds "category:keyword" pairs joined by commas, e.g. "Animals:Mammals,Animals:Elephants".
 */
protected static final String CATKEY_ARG_NAME            = "CCV";
protected static final String CONTENTID_ARG_NAME         = "CONTENTID";
protected static final String COUNT_ARG_NAME             = "COUNT";
protected static final String CACHEDELETE_ARG_NAME       = "arg";
/**
 * Application events send AE, ET, TS and CH together.
 */
protected static final String APPLICATION_EVENT_ARG_NAME = "AE";
protected static final String EVENTTYPE_ARG_NAME         = "ET";
protected static final String TIMESTAMP_ARG_NAME         = "TS";
protected static final String CHANNELID_ARG_NAME         = "CH";

}

// eof: SSF.java
