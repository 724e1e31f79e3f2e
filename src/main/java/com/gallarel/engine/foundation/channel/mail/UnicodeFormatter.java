package com.gallarel.engine.foundation.channel.mail;

/**
 * Hexadecimal text of characters.
 */
public class UnicodeFormatter {

    /**
     * The four hex digits of a char, e.g. 'A' gives "0041".
     */
    public static String charToHex(char c) {
        String hex = Integer.toHexString(c);
        StringBuffer sb = new StringBuffer();
        for (int i = hex.length(); i < 4; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }
}
