package com.gallarel.engine.foundation.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLHelper {
    private static final String ENCODING = "UTF-8";

    private XMLHelper() {
    }

    /**
     * getParser
     * @return XMLReader
     * @throws Exception
     */
    private static XMLReader getParser() throws Exception {
        // A new factory and reader are built on every call, so separate parse calls never share a
        // SAX reader.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // do not resolve external entities or DTDs
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser sp = spf.newSAXParser();
        
        return sp.getXMLReader();
    }

    /**
     * parse
     * @param handler ContentHandler
     * @param filename String
     * @throws Exception
     */
    public static void parse(ContentHandler handler, String filename)
            throws Exception {
        XMLReader parser = getParser();
        parser.setContentHandler(handler);
        // read the file as UTF-8
        FileInputStream fis = new FileInputStream(filename);
        try {
            // Passing a Reader makes the parser use the characters as decoded here. Any encoding named
            // in the XML declaration is therefore not applied.
            InputStreamReader isr = new InputStreamReader(fis, ENCODING);
            parser.parse(new InputSource(isr));
            isr.close();
        } finally {
            fis.close();
        }
        parser = null;
    }

    /**
     * parse
     * @param handler ContentHandler
     * @param is InputStream
     * @throws Exception
     */
    public static void parse(ContentHandler handler, InputStream is)
            throws Exception {
        XMLReader parser = getParser();
        parser.setContentHandler(handler);
        // read the stream as UTF-8
        InputStreamReader isr = new InputStreamReader(is, ENCODING);
        try {
            parser.parse(new InputSource(isr));
        } finally {
            // Closing the reader also closes the caller's InputStream, so the stream cannot be reused
            // after this call.
            isr.close();
        }
        parser = null;
    }

    /**
     * get the XML friendly replacement for an input stirng
     */
    public static String handleXMLEntity(String s) {
        // Only whole strings equal to a single special character are replaced; longer strings pass
        // through unchanged. Null becomes "".
        if (s == null) {
            return "";
        } else if (s.equals("<")) {
            return "&lt;";
        } else if (s.equals(">")) {
            return "&gt;";
        } else if (s.equals("\'")) {
            return "&apos;";
        } else if (s.equals("\"")) {
            return "&quot;";
        } else if (s.equals("&")) {
            // An already escaped input is escaped again: "&amp;" becomes "&amp;amp;".
            return "&amp;";
        } else {
            return s;
        }
    }

    /**
     * format a string to be displayed in XML format, escaping XML special characters
     */
    public static String formatXMLEntity(String s) {
        if (s == null) {
            return "";
        }
        // With returnDelims set to true, each of < > ' " & arrives as its own one-character token,
        // which handleXMLEntity can map. Example: "a<b&c" gives "a", "<", "b", "&", "c", which
        // becomes "a&lt;b&amp;c".
        StringTokenizer tokenizer = new StringTokenizer(s, "<>'\"&", true);
        StringBuffer buf = new StringBuffer();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            buf.append(handleXMLEntity(token));
        }

        return buf.toString();
    }
}
