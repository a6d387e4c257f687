/*
 * Creates client proxies for service interfaces. Each proxy addresses baseAddress joined with the
 * interface's simple name, always ending in a slash, so method names can be appended directly.
 */
package com.ralvibex.runtime.core.remoting.rest;

import java.lang.reflect.Proxy;

public class RestProxyFactory {

	private RestClient restClient;

	private String baseAddress;

	public RestProxyFactory(RestClient restClient, String baseAddress) {
		this.restClient = restClient;
		this.baseAddress = baseAddress;
	}

	public <T> T getProxy(Class<T> serviceInterface) {
		String url = RestUtils.pathAppend(baseAddress, serviceInterface.getSimpleName());
		if (!url.endsWith("/"))
			url += "/";
		RestClientInvocationHandler h = new RestClientInvocationHandler(
				restClient, url);
		// The proxy class is defined in the calling thread's context class loader.
		Object proxy = Proxy.newProxyInstance(Thread.currentThread()
				.getContextClassLoader(), new Class[] { serviceInterface }, h);
		return (T) proxy;
	}

}
