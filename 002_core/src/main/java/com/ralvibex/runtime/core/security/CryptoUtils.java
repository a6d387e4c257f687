/*
 * Decrypts base64 text with a symmetric cipher named by CryptoAlgorithm.
 */
package com.ralvibex.runtime.core.security;

import com.ralvibex.runtime.BaseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtils {

	/**
	 * Decrypts base64 text with the key's UTF-8 bytes and returns the plain text as UTF-8.
	 */
	public static String decryptBase64(CryptoAlgorithm algorithm, String key, String text) {
		try {
			// Only the algorithm name is given, so the mode and padding are the provider's
			// defaults.
			Cipher cipher = Cipher.getInstance(algorithm.name());
			// For AES the key's UTF-8 bytes must be 16, 24 or 32 long, else init throws, and that
			// error is wrapped below.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm.name()));
			return new String(cipher.doFinal(Base64.decodeBase64(text)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new BaseException("decrypt fail", e);
		}
	}
}
