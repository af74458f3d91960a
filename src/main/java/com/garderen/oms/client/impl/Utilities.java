/*
 * Static helpers for page rendering that read the x-vgn request headers to get the request time,
 * the template path with its id and oid, and whether cookie or URL tracking is on. Other helpers
 * build strings: personalization tokens, server-side include directives and query strings.
 * Encoding and decoding work one char at a time.
 */
package com.garderen.oms.client.impl;

import com.garderen.common.client.util.TemplateMetaData;
import com.garderen.common.client.util.VignettePageContext;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class Utilities
{
	protected static String m_SSF = "/ServerSideFunction";
	/**
	 * addSimpleQueryString also looks for this opening, so the '#' in "#include" is not taken for
	 * an anchor.
	 */
	protected static String m_SSF_LEADING = "<!--#include virtual=\"";

	/**
	 * Every member is static, so instances are not needed.
	 */
	protected Utilities(){};

	/**
	 * Uses the timestamp header when present, otherwise the current clock in milliseconds; a
	 * non-numeric header makes parseLong throw NumberFormatException.
	 */
	public static long getTime(){
		HttpServletRequest request = VignettePageContext.getRequest();
		if(request != null){
			String time = request.getHeader("x-vgn-request-timestamp");
			if(time != null){
				return Long.parseLong(time);
			}
		}

		Date date = new Date();
		return date.getTime();
	}

	public static int getTemplateId(HttpServletRequest request){
		// Stays 0 when the path is null.
		int value = 0;
		String path = getTemplatePath(request);
		if(path!=null)
			value = TemplateMetaData.getInstance().getTemplateId(path);
		return value ;
	}

	public static String getTemplateOid(HttpServletRequest request){
		int tid = getTemplateId(request);

		return TemplateMetaData.getInstance().getTemplateOid(tid);
	}

	/**
	 * Joins the domain prefix, if non-empty, with the base path, or with the original URI when the
	 * base path header is absent; for example, "/shop" and "/home" give "/shop/home".
	 */
	public static String getTemplatePath (HttpServletRequest request){
		String path = "";
		String domain = request.getHeader("x-vgn-domain-prefix");
		if(domain != null && domain.length() != 0)
			path = domain;
		String templatePath = path + request.getHeader("x-vgn-base-path");
		if(request.getHeader("x-vgn-base-path") == null)
		{
			templatePath = path + request.getHeader("x-vgn-orig-uri");
		}
		return templatePath;
	}

	public static String getPrefixSSF(HttpServletRequest request){
			// The request is not used; the same fixed path always comes back.
			return m_SSF;
	}

	public static String pznFunction(HttpServletRequest request,
									String name,
									String param){
		// For example, name "a" and param "b" give "{a:b}".
		String out = "{";
		out += name;
		out += ":";
		out += param;
		out += "}";
		return out;
	}

	public static String serverSideInclude(HttpServletRequest request,
											String uri){
		// For example, uri "x.html" gives <!--#include virtual="/ServerSideFunction/x.html"-->.
		String out = m_SSF_LEADING;
		out += getPrefixSSF(request);
		out += "/";
		out += uri;
		out += "\"-->";
		return out;
	}

	public static String addSimpleQueryString( String uri, String name, String value ){

		String output = null; // the string to return
		String pair = null; // the name value pair
		if( uri == null ){
			uri = ""; // set null to empty string...
		}
		// build the query part of the string...
		if( uri.indexOf('?') > 0 ){
			pair = new StringBuffer().append("&").append(name).append("=").append(value).toString();
		} else {
			pair = new StringBuffer().append("?").append(name).append("=").append(value).toString();
		}
		// The anchor search starts after the include opening, if there is one.
		int index = -1;
		int subStrIndex = uri.indexOf(m_SSF_LEADING);
		if( subStrIndex >= 0 ){
			index = uri.indexOf('#', subStrIndex + m_SSF_LEADING.length() );
		} else {
			index = uri.indexOf('#');
		}
		// The pair goes before the anchor, so "page.html#top" with a=1 gives "page.html?a=1#top";
		// name and value are added without encoding.
		if( index > 0 ){

			// the uri contains an anchor
			String prefix = new String(uri.toCharArray(), 0, index);

			String postfix = new String(uri.toCharArray(), index, uri.length() - index);

			// construct the output
			output = new StringBuffer().append(prefix).append(pair).append(postfix).toString();

		} else {
			// construct the output
			output = new StringBuffer().append(uri).append(pair).toString();
		}
		return output;
	}

	public static String urlEncode ( String inStr ){

		int len = inStr.length();
		StringBuffer encoded = new StringBuffer();
		for( int i = 0; i < len; i++ ) {
			char ch = inStr.charAt(i);
			// A char above 0xFF does not fit two hex digits and is kept as it is, as letters are.
			if( Character.isLetterOrDigit(ch) || ch > 0xFF ){
				encoded.append(ch);
			} else if( ch == ' ' ){
				encoded.append('+');
			}
			else {
				encoded.append('%');
				// For example, '/' is 47, so 47/16=2 and 47%16=15 give "%2F".
				encoded.append("0123456789ABCDEF".charAt(ch/16));
				encoded.append("0123456789ABCDEF".charAt(ch%16));
			}
		}
		return encoded.toString();
	}

	public static String urlDecode( String inStr ){

		int len = inStr.length();
		StringBuffer decoded = new StringBuffer(len);
		for( int i = 0; i < len; i++ ){
			char ch = inStr.charAt(i);
			if( ch == '+' ){
				decoded.append(' ');
			} else if( ch != '%' ){
				decoded.append(ch);
			} else {
				// a '%' too close to the end is checked against itself, so it is kept literally
				int i1 = ( i+1 < len) ? i+1 : i;
				int i2 = ( i+2 < len) ? i+2 : i;
				// For example, "%2F" gives d1=2 and d2=15, which decode to 47, '/'.
				int d1 = Character.digit(inStr.charAt(i1), 16);
				int d2 = Character.digit(inStr.charAt(i2), 16);
				if( d1 == -1 || d2 == -1 ){
					// Only the '%' is consumed, and the chars after it are read again as plain
					// text.
					decoded.append('%');
				} else {
					decoded.append((char)(d1*16 + d2));
					// Skips the two hex digits just used.
					i += 2;
				}
			}
		}
		return decoded.toString();
	}

	/**
	 * Returns true if cookie tracking is enabled.
	 *
	 */
	public static boolean isCookieTracking(){
		boolean is = false;

		HttpServletRequest request = VignettePageContext.getRequest();
		// "1" and "true" in any case turn tracking on; the context request must not be null, or
		// getHeader throws.
		String header_value = request.getHeader("x-vgn-cookie-track");
		if(header_value != null && (header_value.equals("1") || header_value.equalsIgnoreCase("true")))
			is = true;
		return is;
	}

	/**
	 * Returns true if url (link-rewriting) tracking is enabled.
	 *
	 */
	public static boolean isURLTracking(){
		boolean is = false;

		HttpServletRequest request = VignettePageContext.getRequest();
		// Follows the same rule as isCookieTracking, applied to the URL tracking header.
		String header_value = request.getHeader("x-vgn-url-track");
		if(header_value != null && (header_value.equals("1") || header_value.equalsIgnoreCase("true")))
			is = true;
		return is;
	}

}
