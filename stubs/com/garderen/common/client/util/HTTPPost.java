/* Stand-in for the CDS's HTTP client: one POST to host:port/url, with HttpURLConnection. */
package com.garderen.common.client.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPPost
{
    private final String m_url;
    private final Map<String, String> m_headers = new LinkedHashMap<String, String>();
    private String m_body = null;
    private int m_code = 0;
    private String m_message = null;
    private String m_answer = null;

    public HTTPPost(String host, int port, String url, ISecurityConfigHelper configHelper)
    {
        m_url = "http://" + host + ":" + port + url;
    }

    public void addHeader(String name, String value)
    {
        m_headers.put(name, value);
    }

    public void setBody(String body)
    {
        m_body = body;
    }

    /** Adds name=value to a form-encoded body. */
    public void addBodyValuePair(String name, String value)
    {
        String pair = URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(value, StandardCharsets.UTF_8);
        m_body = (m_body == null || m_body.length() == 0) ? pair : m_body + "&" + pair;
    }

    public int send() throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
        try
        {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Map.Entry<String, String> header : m_headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
            OutputStream out = conn.getOutputStream();
            if (m_body != null)
                out.write(m_body.getBytes(StandardCharsets.UTF_8));
            out.close();
            m_code = conn.getResponseCode();
            m_message = conn.getResponseMessage();
            InputStream in = m_code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null)
            {
                in.transferTo(answer);
                in.close();
            }
            m_answer = answer.toString(StandardCharsets.UTF_8);
            return m_code;
        }
        finally
        {
            conn.disconnect();
        }
    }

    public int getResponseCode()
    {
        return m_code;
    }

    public String getResponseMessage()
    {
        return m_message;
    }

    public String getBody()
    {
        return m_answer;
    }
}
