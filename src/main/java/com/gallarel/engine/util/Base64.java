package com.gallarel.engine.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of text in UTF-8, on java.util.Base64.
 */
public class Base64 {

    public static String encodeString(String text) {
        if (text == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeToString(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(java.util.Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
