/*
 * Serves a string as a read-only javax.activation DataSource for a mail part. The text is encoded
 * to bytes once when built, and each getInputStream gives a new stream that starts at the first
 * byte.
 */
package com.gallarel.engine.foundation.channel.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.activation.DataSource;

/**
 * A mail part held in memory: the text in the given charset (UTF-8 when none is named) with its
 * content type.
 */
public class ByteArrayDataSource implements DataSource {

    private final byte[] data;

    private final String type;

    public ByteArrayDataSource(String data, String type) {
        this(data, type, "UTF-8");
    }

    public ByteArrayDataSource(String data, String type, String charset) {
        // Null text becomes empty; an unknown charset name makes Charset.forName throw.
        this.data = (data == null ? "" : data).getBytes(Charset.forName(charset));
        // For example, type "text/plain" gives "text/plain; charset=UTF-8".
        this.type = type + "; charset=" + charset;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }

    public String getContentType() {
        return type;
    }

    public String getName() {
        return "ByteArrayDataSource";
    }
}
