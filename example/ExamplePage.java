import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.beans.Campaign;
import com.garderen.oms.client.beans.Visitor;
import com.garderen.oms.client.beans.VisitorContext;
import com.garderen.standin.OMSServer;

import java.sql.Connection;
import java.sql.Statement;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Renders two pages of an article template for one visitor (the first argument), doing the CDS
 * host's part: the stand-in OMS, sample rows in the database and the page context. The page's
 * part is what a JSP would do with the beans.
 */
public class ExamplePage
{
    public static void main(String[] args) throws Exception
    {
        String visitorId = args.length > 0 ? args[0] : "visitor-1";

        // Host: the stand-in OMS and MCS on a free loopback port, named in the settings.
        System.setProperty("$MYOMS$/PORT", "0");
        OMSServer oms = OMSServer.start();
        System.setProperty("$MYOMS$/PORT", String.valueOf(oms.getPort()));
        System.setProperty("$MYMCS$/MCS_PORT", String.valueOf(oms.getPort()));
        try
        {
            Connection c = DBConnectionManager.getInstance().getConnection("system-internal");
            try (Statement s = c.createStatement())
            {
                s.execute("INSERT INTO vgn_template_meta VALUES (7, '/site/article.jsp', '0x1F', 'articles')");
                s.execute("INSERT INTO vgn_kr VALUES (31, 501, 'c')");
                s.execute("INSERT INTO vgn_cc VALUES (501, 'topic', 'news')");
            }
            DBConnectionManager.getInstance().freeConnection("system-internal", c);

            // An uncached page: the context is kept and the mark is posted to the OMS.
            MockHttpServletResponse response = render(visitorId, false);
            VisitorContext context = new VisitorContext();
            context.setField("lastpage", "/site/article.jsp");
            context.commit();
            new Visitor().profileMark("topic", "news");
            System.out.println("context " + context.getContextId() + " (new: " + context.isNew() + "), lastpage = "
                               + context.getField("lastpage"));
            System.out.println("profile mark topic:news = " + new Visitor().getProfileMark("topic", "news"));

            // A cached page: the mark and the campaign location become SSI blocks on the page.
            response = render(visitorId, true);
            new Visitor().profileMark();
            new Campaign().location("top banner", "/default.html");
            System.out.println("cached page wrote:");
            System.out.println(response.getContentAsString().replace("--><", "-->\n<"));
        }
        finally
        {
            VignettePageContext.setPageContext(null);
            oms.stop();
        }
    }

    /** Fills the page context as the host does for a request of the article template. */
    static MockHttpServletResponse render(String visitorId, boolean cached)
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/site/article.jsp");
        request.addHeader("x-vgn-visitor-id", visitorId);
        request.addHeader("x-vgn-base-path", "/site/article.jsp");
        request.addHeader("x-vgn-cached", cached ? "1" : "0");
        MockHttpServletResponse response = new MockHttpServletResponse();
        VignettePageContext.setPageContext(new MockPageContext(new MockServletContext(), request, response));
        return response;
    }
}
