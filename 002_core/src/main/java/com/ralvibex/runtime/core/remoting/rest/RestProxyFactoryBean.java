/*
 * Proxy source for remote services. It lazily builds one RestClient from the configured timeouts,
 * default identity and signature provider. It then returns a proxy addressing
 * baseAddress/InterfaceSimpleName/ for the service interface.
 */
package com.ralvibex.runtime.core.remoting.rest;

import com.ralvibex.runtime.core.remoting.RemoteServiceProxyFactorySupport;
import com.ralvibex.runtime.core.remoting.spi.SignatureProvider;

import java.lang.reflect.Proxy;

public class RestProxyFactoryBean<T> extends RemoteServiceProxyFactorySupport<T> {

	private RestClient restClient;

	private Integer connectTimeout;
	private Integer readTimeout;
	private String baseAddress;
	private String defaultIdentity;
	private SignatureProvider signatureProvider;

	public void setBaseAddress(String baseAddress) {
		this.baseAddress = baseAddress;
	}

	public void setSignatureProvider(SignatureProvider signatureProvider) {
		this.signatureProvider = signatureProvider;
	}

	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setDefaultIdentity(String defaultIdentity) {
		this.defaultIdentity = defaultIdentity;
	}

	/**
	 * Synchronized so that concurrent first calls build only one RestClient. Setters called after
	 * the first call no longer reach that client. Each call returns a new proxy that shares the
	 * same client.
	 */
	@Override
	protected synchronized T getRemoteProxy() {
		if (restClient == null) {
			restClient = new RestClient();
			// A null timeout leaves RestClient's own setting untouched.
			if (connectTimeout != null) {
				restClient.setConnectTimeout(connectTimeout);
			}
			if (readTimeout != null) {
				restClient.setReadTimeout(readTimeout);
			}
			restClient.setDefaultIdentity(defaultIdentity);
			restClient.setSignatureProvider(signatureProvider);
		}
		String url = RestUtils.pathAppend(baseAddress, serviceInterface.getSimpleName());
		if (!url.endsWith("/"))
			url += "/";
		RestClientInvocationHandler h = new RestClientInvocationHandler(
				restClient, url);
		Object proxy = Proxy.newProxyInstance(Thread.currentThread()
				.getContextClassLoader(), new Class[] { serviceInterface }, h);
		return (T) proxy;
	}

}
