package com.ralvibex.runtime.core.remoting.spi;

import java.io.InputStream;

/**
 * Signs request bodies on the client and verifies them on the server; the application supplies
 * the implementation.
 */
public interface SignatureProvider {

	byte[] sign(String identity, InputStream data);

	boolean verfy(String authId, InputStream data, byte[] sign);
}
