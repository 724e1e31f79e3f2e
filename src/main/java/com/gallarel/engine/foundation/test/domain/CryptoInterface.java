package com.gallarel.engine.foundation.test.domain;

import java.io.Serializable;

public interface CryptoInterface
extends Serializable
{
	/**
	 * initialize the cipher engine.
	 */
	public void initialize();

	public int getId();

	public void setId(int id);

	/**
	 * allows the cipher engine to initialize itself from a string
	 * containing information for the cipher methods.
	 *
	 * @param key key to set up the cipher
	 */
	public void setKey(String key);

	/**
	 * allows the cipher engine to initialize itself from a string
	 * containing information for the cipher methods.
	 *
	 * @param pubKey Public Key to set up the cipher
	 * @param prvKey Private Key to set up the cipher
	 */
	public void setKey(String pubKey,String prvKey);

	/**
	 * creates a key of the given length and sets up the object with it.
	 * @param nKeyLen length of the key to create
	 * @return the created key
	 */
	public String generateKey(int nKeyLen);

	public String getPublicKey();

	public String getPrivateKey();

	public String encrypt(String plainText)
	throws Exception;

	public String decrypt(String cipherText)
	throws Exception;
}
