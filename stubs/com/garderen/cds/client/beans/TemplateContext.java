/* Stand-in for the CDS's template context: the visitor of the page being rendered. */
package com.garderen.cds.client.beans;

import com.garderen.common.client.util.VignettePageContext;

public class TemplateContext
{
    public String getVisitorId()
    {
        return VignettePageContext.getRequest().getHeader("x-vgn-visitor-id");
    }
}
