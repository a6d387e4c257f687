/*
 * Cipher names for CryptoUtils; name() is passed to Cipher.getInstance.
 */
package com.ralvibex.runtime.core.security;

public enum CryptoAlgorithm {
	AES
}
