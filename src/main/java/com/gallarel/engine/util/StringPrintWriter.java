package com.gallarel.engine.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A PrintWriter that collects what is printed into a string.
 */
public class StringPrintWriter extends PrintWriter {

    public StringPrintWriter() {
        super(new StringWriter());
    }

    public String getString() {
        flush();
        return ((StringWriter) out).toString();
    }
}
