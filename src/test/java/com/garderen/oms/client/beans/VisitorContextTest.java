/*
 * Checks the VisitorContext that belongs to the current page. A request without a session id gets
 * a new context in the default namespace, whose id ends up as a request attribute; a later request
 * that passes that id URL-encoded in x-vgn-session-id loads the same context. Tracking headers
 * decide whether the id is carried in a cookie named vgncontext or in the redirect URL.
 */
package com.garderen.oms.client.beans;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.garderen.common.client.util.VignettePageContext;

/** Jobs 12 and 13: the page's own visitor context. */
class VisitorContextTest
{
    @BeforeEach
    void setUp() throws Exception
    {
        // Only the server is needed here, not the sample rows.
        Host.oms();
    }

    @Test
    void createsThePagesContextThenFetchesItOnTheNextRequest() throws Exception
    {
        Host.page("x-vgn-visitor-id", "u1");
        VisitorContext first = new VisitorContext();
        // With no session header, a new context is created.
        assertTrue(first.isNew());
        assertEquals("default", first.getNameSpace());
        first.setField("basket", "3 items");
        first.setTimeout(20);
        first.commit();
        String cid = first.getContextId();
        // After commit, the new id is stored in this request attribute.
        assertEquals(cid, VignettePageContext.getRequest().getAttribute("com.garderen.x-vgn-session-id"));

        // The id is passed URL-encoded in the session header, as the next request would carry it.
        Host.page("x-vgn-visitor-id", "u1", "x-vgn-session-id", java.net.URLEncoder.encode(cid));
        VisitorContext next = new VisitorContext();
        assertFalse(next.isNew());
        assertEquals("3 items", next.getField("basket"));
        assertEquals(20, next.getTimeout());
        assertEquals("u1", next.getVisitorId());
        // Termination reaches the server only on commit, after which loading this id fails.
        next.terminate();
        next.commit();

        Host.page("x-vgn-session-id", cid);
        assertThrows(OMSException.class, () -> new VisitorContext().getField("basket"));
    }

    @Test
    void tracksTheContextInACookie() throws Exception
    {
        MockHttpServletResponse response = Host.page("x-vgn-visitor-id", "u1", "x-vgn-cookie-track", "1",
                                                     "x-vgn-pzn-cookie-vars", "max-age=60");
        VisitorContext context = new VisitorContext();
        // With cookie tracking on, track() sets the vgncontext cookie to the context id, with path
        // "/" and the max-age of 60 taken from x-vgn-pzn-cookie-vars.
        context.track();
        assertEquals(context.getContextId(), response.getCookie("vgncontext").getValue());
        assertEquals("/", response.getCookie("vgncontext").getPath());
        assertEquals(60, response.getCookie("vgncontext").getMaxAge());

        response = Host.page("x-vgn-visitor-id", "u1");
        // With no tracking header, track() sets no cookie.
        new VisitorContext().track();
        assertNull(response.getHeader("Set-Cookie"));
    }

    @Test
    void redirectsUnderUrlTracking() throws Exception
    {
        MockHttpServletResponse response = Host.page("x-vgn-visitor-id", "u1", "x-vgn-url-track", "1", "x-vgn-orig-uri", "/site/a.jsp");
        ((MockHttpServletRequest) VignettePageContext.getRequest()).setQueryString("x=1");
        VisitorContext context = new VisitorContext();
        context.sendRedirect();
        assertEquals(302, response.getStatus());
        // Under URL tracking, the redirect goes to the original URI with vgncontext=id placed
        // before the existing query x=1, and no cookie is set.
        assertEquals("/site/a.jsp?vgncontext=" + context.getContextId() + "&x=1", response.getHeader("Location"));
        assertNull(response.getHeader("Set-Cookie"));
    }

    @Test
    void redirectsUnderCookieTracking() throws Exception
    {
        // Cookie tracking is accepted as "true" here and as "1" below.
        MockHttpServletResponse response = Host.page("x-vgn-visitor-id", "u1", "x-vgn-cookie-track", "true", "x-vgn-orig-uri", "/site/a.jsp",
                                                     "x-vgn-pzn-cookie-path", "/site");
        VisitorContext context = new VisitorContext();
        context.sendRedirect();
        // The redirect adds vgnredirect=yes, and the cookie path comes from x-vgn-pzn-cookie-path.
        assertEquals("/site/a.jsp?vgnredirect=yes", response.getHeader("Location"));
        assertEquals(context.getContextId(), response.getCookie("vgncontext").getValue());
        assertEquals("/site", response.getCookie("vgncontext").getPath());

        response = Host.page("x-vgn-visitor-id", "u1", "x-vgn-cookie-track", "1", "x-vgn-orig-uri", "/site/a.jsp");
        ((MockHttpServletRequest) VignettePageContext.getRequest()).setQueryString("x=1");
        new VisitorContext().sendRedirect();
        // An existing query is kept, with vgnredirect=yes appended after it.
        assertEquals("/site/a.jsp?x=1&vgnredirect=yes", response.getHeader("Location"));
    }

    @Test
    void deletesTheCachedContextWithAnSsiBlock() throws Exception
    {
        Host.page("x-vgn-visitor-id", "u1");
        // deleteCache returns its block with arg=context rather than writing it.
        assertEquals("<!--#include virtual=\"/ServerSideFunction/cache_delete?arg=context\"-->",
                     new VisitorContext().deleteCache());
    }
}
