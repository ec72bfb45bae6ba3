/*
 * AES-encrypts and decrypts chat text as Base64 strings. The constructor derives a fixed key and
 * both methods reuse it, so text written by one instance can be read back by any other.
 */
package com.core;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra los mensajes de texto del chat que se guardan en la base de datos local (AES, en Base64).
 */
public class Encryption {

	private final SecretKeySpec key;

	public Encryption() throws Exception {
		// AES accepts only 16-, 24- or 32-byte keys, so taking 16 characters of the md5 string
		// sets the key length.
		byte[] k = MyActivity.md5("DBValreVio.RostersItems").substring(0, 16).getBytes("UTF-8");
		key = new SecretKeySpec(k, "AES");
	}

	public String encrypt(String text) throws Exception {
		// A new Cipher is built on each call, so calls never share cipher state.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Fails if the text is not valid Base64 or was not produced by encrypt with this key, for
		// example through a padding error.
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}
}
