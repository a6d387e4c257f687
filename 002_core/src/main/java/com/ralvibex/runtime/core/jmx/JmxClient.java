/*
 * Remote JMX client over a TLS plus SASL DIGEST-MD5 connection. The constructor builds an SSL
 * context from a PKCS12 key store, setPassword must be called before connect, and connect opens a
 * single connector that all other calls share. An IOException during a name query, attribute read
 * or write, or invoke closes that connector, so connected() reports false and a later connect()
 * can reopen it. MBean metadata is cached per ObjectName for the client's lifetime and is used to
 * list attributes and to resolve operations by index.
 */
package com.ralvibex.runtime.core.jmx;

import com.ralvibex.runtime.BaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslServerFactory;

public class JmxClient {
	private JMXServiceURL jmxServiceURL;
	/**
	 * Null means not connected. The field is volatile so that a connect or close made on one
	 * thread is visible to connected() on another.
	 */
	private volatile JMXConnector jmxConnector;
	private SSLContext sslContext;
	private String password;
	/**
	 * Filled lazily by fetchObject; nothing removes entries, not even close.
	 */
	private HashMap<ObjectName, MBeanInfoHolder> cache = new HashMap<ObjectName, MBeanInfoHolder>();

	/**
	 * The key store stream is read here, so a bad stream or password surfaces as BaseException
	 * from the constructor.
	 */
	public JmxClient(JMXServiceURL jmxServiceURL, InputStream pfx, String pfxPassword) {
		super();
		this.jmxServiceURL = jmxServiceURL;
		this.sslContext = initSSL(pfx, pfxPassword);
	}

	/**
	 * Read when connect builds the SASL handler, so it has to be set before connect.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public boolean connected() {
		return jmxConnector != null;
	}

	/**
	 * Passing null for both the name pattern and the query matches every registered MBean.
	 */
	public Set<ObjectName> getAllObjectName() {
		try{
			return jmxConnector.getMBeanServerConnection().queryNames(null, null);
		}catch (IOException e) {
			this.close();
			throw new BaseException(e.getMessage(), e);
		}
	}

	/**
	 * Does nothing when a connector already exists. The server name and realm must equal the
	 * server's realm. The user name is fixed, and the password comes from setPassword.
	 */
	public void connect() {
		if (jmxConnector != null) {
			return;
		}
		try {
			HashMap<String, Object> env = new HashMap<String, Object>();
			env.put("jmx.remote.profiles", "TLS SASL/DIGEST-MD5");
			env.put("jmx.remote.x.sasl.server.name", "examplerealm");
			env.put("jmx.remote.sasl.callback.handler", new SaslClientCallbackHandler("examplerealm", "admin", password));
			env.put("jmx.remote.tls.socket.factory", sslContext.getSocketFactory());
			jmxConnector = JMXConnectorFactory.connect(jmxServiceURL, env);
		} catch (IOException e) {
			throw new BaseException("连接JMXService出现异常:" + jmxServiceURL, e);
		}
	}

	/**
	 * Errors from closing are swallowed and the field is nulled in finally, so the client reports
	 * not connected after any close attempt.
	 */
	public void close() {
		if (jmxConnector == null) {
			return;
		}
		try {
			jmxConnector.close();
		} catch (IOException e) {
			// ignore
		} finally {
			jmxConnector = null;
		}
	}

	/**
	 * Takes every attribute name from the cached MBeanInfo and fetches all of them in one remote
	 * call. An attribute the server cannot read is left out of the returned list.
	 */
	public AttributeList getAttributes(ObjectName objectName) {
		MBeanInfoHolder holder = this.fetchObject(objectName);
		String[] attributes = new String[holder.getMbeanInfo().getAttributes().length];
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = holder.getMbeanInfo().getAttributes()[i].getName();
		}
		return getAttributes(objectName, attributes);
	}

	/**
	 * NotSerializableException is a subclass of IOException and is caught first, so a value that
	 * cannot be serialized does not drop the connection. Only other IOExceptions are treated as a
	 * broken link and close the connector.
	 */
	public AttributeList getAttributes(ObjectName objectName, String[] names) {
		try {
			return jmxConnector.getMBeanServerConnection().getAttributes(objectName, names);
		} catch (JMException e) {
			throw new BaseException(e.getMessage(), e);
		} catch (NotSerializableException e) {
			throw new BaseException(e.getMessage(), e);
		} catch (IOException e) {
			this.close();
			throw new BaseException(e.getMessage(), e);
		}
	}

	/**
	 * Returns only the attributes the server reports as actually set.
	 */
	public AttributeList setAttributes(ObjectName objectName, AttributeList attributeList) {
		try {
			return jmxConnector.getMBeanServerConnection().setAttributes(objectName, attributeList);
		} catch (JMException e) {
			throw new BaseException(e.getMessage(), e);
		} catch (NotSerializableException e) {
			throw new BaseException(e.getMessage(), e);
		} catch (IOException e) {
			this.close();
			throw new BaseException(e.getMessage(), e);
		}
	}

	public MBeanInfo getInfo(ObjectName objectName) {
		MBeanInfoHolder holder = this.fetchObject(objectName);
		return holder.getMbeanInfo();
	}

	/**
	 * operationId is a zero-based index into MBeanInfo.getOperations(); an index out of range
	 * throws ArrayIndexOutOfBoundsException. The signature is rebuilt from that operation's
	 * parameter type names, so overloads resolve to the chosen one. For example, index 2 invokes
	 * the third listed operation with its own parameter types in order.
	 */
	public Object invoke(ObjectName objectName, int operationId, Object[] params) throws JMException {
		try {
			MBeanInfoHolder holder = this.fetchObject(objectName);
			MBeanOperationInfo operationInfo = holder.getMbeanInfo().getOperations()[operationId];
			String[] signature = new String[operationInfo.getSignature().length];
			for (int i = 0; i < signature.length; i++) {
				signature[i] = operationInfo.getSignature()[i].getType();
			}
			return jmxConnector.getMBeanServerConnection().invoke(objectName, operationInfo.getName(), params, signature);
		} catch (NotSerializableException e) {
			throw new BaseException(e.getMessage(), e);
		} catch (IOException e) {
			this.close();
			throw new BaseException(e.getMessage(), e);
		}
	}

	/**
	 * The same password opens the PKCS12 store and unlocks its keys.
	 */
	private SSLContext initSSL(InputStream pfx, String pfxPassword) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(pfx, pfxPassword.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pfxPassword.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), new TrustManager[] { new TrustAnyTrustManager() }, new SecureRandom());
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new BaseException(e);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * On a cache miss, fetches MBeanInfo from the server and stores it with an operations map
	 * numbered from 1 in getOperations() order. An IOException here is wrapped without closing the
	 * connector.
	 */
	private MBeanInfoHolder fetchObject(ObjectName objectName) {
		try {
			MBeanInfoHolder holder = cache.get(objectName);
			if (holder == null) {
				MBeanInfo info = jmxConnector.getMBeanServerConnection().getMBeanInfo(objectName);
				holder = new MBeanInfoHolder();
				holder.setMbeanInfo(info);
				holder.setOperations(new HashMap<Long, MBeanOperationInfo>());
				long id = 1L;
				for (MBeanOperationInfo item : info.getOperations()) {
					holder.getOperations().put(id, item);
					id++;
				}
				cache.put(objectName, holder);
				return holder;
			}
			return holder;
		} catch (JMException e) {
			throw new BaseException(e);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	private static class MBeanInfoHolder {
		private MBeanInfo mbeanInfo;
		private HashMap<Long, MBeanOperationInfo> operations;

		public MBeanInfo getMbeanInfo() {
			return mbeanInfo;
		}

		public void setMbeanInfo(MBeanInfo mbeanInfo) {
			this.mbeanInfo = mbeanInfo;
		}

		public HashMap<Long, MBeanOperationInfo> getOperations() {
			return operations;
		}

		public void setOperations(HashMap<Long, MBeanOperationInfo> operations) {
			this.operations = operations;
		}

	}

	private static class TrustAnyTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}

	}

	/**
	 * Prints each installed SASL server and client factory with its mechanism names. A null
	 * property map means no policy filter is applied.
	 */
	public static void main(String[] args) {
		Enumeration<SaslServerFactory> serverFactories = Sasl.getSaslServerFactories();
		while (serverFactories.hasMoreElements()) {
			SaslServerFactory factory = serverFactories.nextElement();
			System.out.println(factory + "=" + Arrays.asList(factory.getMechanismNames(null)));
		}
		Enumeration<SaslClientFactory> clientFactories = Sasl.getSaslClientFactories();
		while (clientFactories.hasMoreElements()) {
			SaslClientFactory factory = clientFactories.nextElement();
			System.out.println(factory + "=" + Arrays.asList(factory.getMechanismNames(null)));
		}
	}

}
