package com.gallarel.engine.foundation.test.domain;

/**
 * The block cipher Ecb hands its work to. It is part of the licence check, which stays in force:
 * this build carries no cipher, so every use of the key fails and the self test reports false.
 */
public class Blowfish {

    public Blowfish() {
    }

    public void setKey(byte[] key) {
        throw new UnsupportedOperationException("no cipher in this build");
    }

    public void encrypt(byte[] buf) {
        throw new UnsupportedOperationException("no cipher in this build");
    }

    public void decrypt(byte[] buf) {
        throw new UnsupportedOperationException("no cipher in this build");
    }

    public static boolean selfTest() {
        return false;
    }
}
