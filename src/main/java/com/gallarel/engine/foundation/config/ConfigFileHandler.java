package com.gallarel.engine.foundation.config;

import java.util.HashMap;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads matrix_config.xml: each child of the root element is a section, each child of a section a
 * key whose text is its value, for example
 * &lt;MATRIX_CONFIG&gt;&lt;JDBC&gt;&lt;JDBC_RDBMS_TYPE&gt;MySql&lt;/JDBC_RDBMS_TYPE&gt;&lt;/JDBC&gt;&lt;/MATRIX_CONFIG&gt;.
 * getConfigFile maps each section name to the Properties of its keys (values trimmed).
 */
public class ConfigFileHandler extends DefaultHandler {

    private final HashMap configFile = new HashMap();

    private int depth = 0;

    private Properties section = null;

    private String key = null;

    private StringBuffer text = new StringBuffer();

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        depth++;
        if (depth == 2) {
            section = (Properties) configFile.get(qName);
            if (section == null) {
                section = new Properties();
                configFile.put(qName, section);
            }
        } else if (depth == 3) {
            key = qName;
            text.setLength(0);
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (depth == 3) {
            text.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) {
        if (depth == 3 && key != null) {
            section.setProperty(key, text.toString().trim());
            key = null;
        } else if (depth == 2) {
            section = null;
        }
        depth--;
    }

    public HashMap getConfigFile() {
        return configFile;
    }
}
