/*
 * Stand-in for the CDS's page context holder: the request, response and JspWriter of the page
 * being rendered on the current thread, filled by the host before the page runs.
 */
package com.garderen.common.client.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class VignettePageContext
{
    private static final ThreadLocal<PageContext> s_page = new ThreadLocal<PageContext>();

    /** The host fills this before rendering a page, and passes null after it. */
    public static void setPageContext(PageContext page)
    {
        s_page.set(page);
    }

    public static HttpServletRequest getRequest()
    {
        PageContext page = s_page.get();
        return page == null ? null : (HttpServletRequest) page.getRequest();
    }

    public static HttpServletResponse getResponse()
    {
        PageContext page = s_page.get();
        return page == null ? null : (HttpServletResponse) page.getResponse();
    }

    public static JspWriter getOut()
    {
        PageContext page = s_page.get();
        return page == null ? null : page.getOut();
    }
}
