/*
 * Trust manager that accepts a peer only when the first certificate in its chain equals one of the
 * pinned certificates. Client and server checks follow the same rule.
 */
package com.ralvibex.runtime.core.jmx;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class SimpleTrustManager implements X509TrustManager {

	private X509Certificate[] trusted;

	public SimpleTrustManager(X509Certificate[] trusted) {
		this.trusted = trusted;
	}

	public SimpleTrustManager(X509Certificate trusted) {
		this.trusted = new X509Certificate[] { trusted };
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Only chain[0], the peer's own certificate, is compared with equals. No path building is
		// done, and an empty pinned array rejects every peer.
		for (X509Certificate item : trusted) {
			if (item.equals(chain[0])) {
				return;
			}
		}
		throw new CertificateException();
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[] {};
	}
}
