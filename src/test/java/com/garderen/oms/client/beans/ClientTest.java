package com.garderen.oms.client.beans;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientTest
{
    @BeforeEach
    void setUp() throws Exception
    {
        Host.oms();
        Host.page("x-vgn-visitor-id", "v1");
    }

    @Test
    void createsAndFetchesContexts() throws Exception
    {
        Client client = new Client();
        IVisitorContext a = client.createVisitorContext("v1", "default");
        assertEquals("v1", a.getVisitorId());
        IVisitorContext b = client.createVisitorContext("shop");
        assertNull(b.getVisitorId());
        IVisitorContext c = client.createVisitorContextWithId("default", "cid-3");
        assertEquals("cid-3", c.getContextId());
        IVisitorContext d = client.createVisitorContextWithId("v4", "shop", "cid-4");
        assertEquals("v4", d.getVisitorId());

        IVisitorContext fetched = client.getVisitorContext(a.getContextId(), "default");
        assertEquals("v1", fetched.getVisitorId());
        assertEquals("default", fetched.getNameSpace());
        assertEquals("v4", client.getVisitorContext("cid-4", "shop").getVisitorId());
    }

    @Test
    void editsAndSavesContextFields() throws Exception
    {
        Client client = new Client();
        IVisitorContext context = client.createVisitorContext("v1", "default");
        Hashtable<String, String> address = new Hashtable<String, String>();
        address.put("city", "Lyon");
        context.setField("Color", "red");
        context.setField("sizes", new String[] {"S", "M"});
        context.setField("address", address);
        context.setTimeout(45);
        context.setVisitorId("v9");
        context.commit();

        IVisitorContext fetched = client.getVisitorContext(context.getContextId(), "default");
        assertEquals("red", fetched.getField("color"));
        assertArrayEquals(new String[] {"S", "M"}, (String[]) fetched.getField("sizes"));
        assertEquals(address, fetched.getField("address"));
        assertEquals(3, Collections.list(fetched.getFields()).size());
        assertEquals(45, fetched.getTimeout());
        assertEquals("v9", fetched.getVisitorId());
        assertFalse(fetched.getLastAccessTime().before(fetched.getCreationTime()));

        fetched.deleteField("Color");
        fetched.deleteFields(new String[] {"sizes"});
        fetched.commit();
        assertEquals(Collections.list(client.getVisitorContext(context.getContextId(), "default").getFields()),
                     Collections.singletonList("address"));

        fetched.terminate();
        fetched.commit();
        assertThrows(OMSException.class, () -> client.getVisitorContext(context.getContextId(), "default"));
    }
}
