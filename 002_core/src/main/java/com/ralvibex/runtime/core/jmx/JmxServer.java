/*
 * Spring-managed JMXMP connector server that exposes the platform MBean server on port 32356 of
 * every interface. afterPropertiesSet starts it and destroy stops it, so setPassword and
 * setPfxPassword must be injected before startup. Security layers SASL DIGEST-MD5 for a fixed user
 * over TLS. TLS uses the server key store and a trust manager pinned to a single client
 * certificate, both loaded from the classpath.
 */
package com.ralvibex.runtime.core.jmx;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JmxServer implements InitializingBean, DisposableBean {
	private JMXConnectorServer jmxConnectorServer;
	private String password;
	private String pfxPassword;

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPfxPassword(String pfxPassword) {
		this.pfxPassword = pfxPassword;
	}

	/**
	 * Builds the security environment before creating the server. The server accepts connections
	 * only after start().
	 */
	public void start() throws IOException {
		HashMap<String, Object> env = new HashMap<String, Object>();
		this.initSecurity(env);
		jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:jmxmp://0.0.0.0:32356"), env, ManagementFactory
				.getPlatformMBeanServer());
		jmxConnectorServer.start();
	}

	public void stop() throws IOException {
		jmxConnectorServer.stop();
	}

	private void initSecurity(Map<String, Object> env) {
		String realm = "examplerealm";
		// The profile list puts SASL DIGEST-MD5 on top of TLS and must match the client's. The
		// digest realm property sets the realm the mechanism offers to clients.
		env.put("jmx.remote.profiles", "TLS SASL/DIGEST-MD5");
		env.put("com.sun.security.sasl.digest.realm", realm);
		// must match jmx.remote.x.sasl.server.name on the client side
		env.put("jmx.remote.x.sasl.server.name", realm);
		env.put("jmx.remote.sasl.callback.handler", new SaslServerCallbackHandler(realm, "admin", password));
		KeyManagerFactory kmf = getKeyManagerFactory();
		// This classpath certificate becomes the only one the trust manager accepts from clients.
		X509Certificate certificate = getClientCertificate();
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), new TrustManager[] { new SimpleTrustManager(certificate) }, new SecureRandom());
			ctx.getDefaultSSLParameters().setNeedClientAuth(true);
			env.put("jmx.remote.tls.socket.factory", ctx.getSocketFactory());
			// This environment property makes the TLS handshake require a client certificate,
			// which SimpleTrustManager then checks.
			env.put("jmx.remote.tls.need.client.authentication", "true");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * The stream is closed quietly in finally whether parsing succeeds or fails.
	 */
	private X509Certificate getClientCertificate() {
		InputStream in = null;
		try {
			in = JmxServer.class.getClassLoader().getResourceAsStream("jmx-client.crt");
			return (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(in);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * pfxPassword both opens the store and unlocks the private key, so the file must use one
	 * password for both.
	 */
	private KeyManagerFactory getKeyManagerFactory() {
		InputStream in = null;
		try {
			in = JmxServer.class.getClassLoader().getResourceAsStream("jmx-server.pfx");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pfxPassword.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pfxPassword.toCharArray());
			return kmf;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Called by Spring on shutdown.
	 */
	public void destroy() throws Exception {
		this.stop();
	}

	/**
	 * Called by Spring once the setters have run, so both passwords are set before start reads
	 * them.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		this.start();
	}

}
