/*
 * Turns each call on a dynamic proxy into a REST request. Methods declared by Object run on a
 * private helper object. Every other method becomes a call to RestClient.execute, whose URL is
 * baseAddress plus the method name. The payload is the single argument, or null when there is
 * none. The method's generic return type is passed so the reply can be decoded. A null reply for a
 * primitive return type is turned into a RemoteException.
 */
package com.ralvibex.runtime.core.remoting.rest;

import com.ralvibex.runtime.core.remoting.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class RestClientInvocationHandler implements InvocationHandler {

	/**
	 * Public methods of Object, such as equals, hashCode and toString, are answered locally
	 * against the helper object and are never sent as requests.
	 */
	private static final List<Method> METHODS = Arrays.asList(Object.class
			.getMethods());

	private Object object = new Object();

	private RestClient restClient;

	private String baseAddress;

	public RestClientInvocationHandler(RestClient restClient, String baseAddress) {
		this.restClient = restClient;
		this.baseAddress = baseAddress;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		if (METHODS.contains(method)) {
			return method.invoke(object, args);
		}
		String name = method.getName();
		// Only one value can be handed to execute as the payload, so a call with two or more
		// arguments fails before any request is made.
		if (args != null && args.length > 1) {
			throw new RestException("参数总数不能大于1");
		}
		Object param = null;
		if (args != null && args.length > 0) {
			param = args[0];
		}
		// The factories always end baseAddress with a slash, so "Svc/" and a method named "get"
		// give "Svc/get".
		String url = baseAddress + name;
		if (!method.getReturnType().getName().equals("void")) {
			Object result = restClient.execute(url, param,
					method.getGenericReturnType());
			// A proxy returning null for a primitive return type would fail on unboxing, so a
			// RemoteException naming the type is thrown here instead.
			if (result == null && isPrimitive(method.getReturnType())) {
				throw new RemoteException("对于基本类型"
						+ method.getReturnType().getName() + "返回了null");
			}
			return result;

		} else {
			// Void methods still send the request, but any decoded result is dropped.
			restClient.execute(url, param, method.getGenericReturnType());
			return null;
		}

	}

	private boolean isPrimitive(Class<?> clazz) {
		String name = clazz.getName();
		if ("long".equals(name))
			return true;
		if ("int".equals(name))
			return true;
		if ("boolean".equals(name))
			return true;
		if ("short".equals(name))
			return true;
		if ("byte".equals(name))
			return true;
		if ("float".equals(name))
			return true;
		if ("double".equals(name))
			return true;
		if ("char".equals(name))
			return true;
		return false;
	}

}
