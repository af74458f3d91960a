/*
 * Stand-in for the CDS's local settings. They are read from the properties file that the
 * system property "cds.config" names (a class path resource or a file), by default the
 * cds-config.properties shipped with the library. A system property of the same name as a
 * setting overrides the file's value.
 */
package com.garderen.cds.client.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class LocalConfigImpl
{
    public static final String SETTINGS_PROPERTY = "cds.config";
    static final String DEFAULT_SETTINGS = "cds-config.properties";

    private static LocalConfigImpl s_instance = null;
    private static String s_source = null;

    private final Properties m_values;

    private LocalConfigImpl(Properties values)
    {
        m_values = values;
    }

    /** The settings, or null when there are none. */
    public static synchronized LocalConfigImpl getInstance()
    {
        String source = System.getProperty(SETTINGS_PROPERTY, DEFAULT_SETTINGS);
        if (!source.equals(s_source))
        {
            s_instance = load(source);
            s_source = source;
        }
        return s_instance;
    }

    private static LocalConfigImpl load(String source)
    {
        try
        {
            InputStream in = LocalConfigImpl.class.getClassLoader().getResourceAsStream(source);
            if (in == null && new java.io.File(source).isFile())
                in = new FileInputStream(source);
            if (in == null)
                return null;
            Properties values = new Properties();
            try
            {
                values.load(in);
            }
            finally
            {
                in.close();
            }
            return new LocalConfigImpl(values);
        }
        catch (java.io.IOException e)
        {
            return null;
        }
    }

    public String getConfigValue(String name)
    {
        return System.getProperty(name, m_values.getProperty(name));
    }

    /** The stand-in keeps one store of values, so this reads the same as getConfigValue. */
    public String getConfigValueInterpOnly(String name)
    {
        return getConfigValue(name);
    }
}
