/*
 * Implements ICrypto with Base64 encoding and decoding of strings. Null or blank input returns the
 * empty string in both directions instead of reaching the encoder.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.MFException;
import com.gallarel.api.security.ICrypto;
import com.gallarel.engine.util.Base64;

public class CryptoBase64Impl implements ICrypto {
    public String encrypt(String sPlainText) throws MFException {
        // Trimming is used only for this test. Non-blank text is encoded untrimmed, so " a" keeps
        // its leading space.
        if (sPlainText == null || sPlainText.trim().length() == 0) {
            return "";
        } else {
            return Base64.encodeString(sPlainText);
        }
    }

    public String decrypt(String sCipherText) throws MFException {
        if (sCipherText == null || sCipherText.trim().length() == 0) {
            return "";
        } else {
            return Base64.decodeToString(sCipherText);
        }
    }
}
