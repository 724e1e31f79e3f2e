/*
 * Paired string encryption and decryption, each reporting failure through MFException.
 */
package com.gallarel.api.security;

import com.gallarel.api.MFException;

public abstract interface ICrypto {
	public abstract String encrypt(String plainText) throws MFException;

	public abstract String decrypt(String cipherText) throws MFException;
}
