/* Stand-in for the CDS's URL decoder: UTF-8 decoding that throws on a malformed escape. */
package com.garderen.common.client.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class vgnURLEncoder
{
    public static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
