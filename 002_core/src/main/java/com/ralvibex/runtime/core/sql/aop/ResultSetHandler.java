/*
 * Sends every call on a proxied ResultSet through ProxyDataSource's interceptor chain, running it
 * on the real result set in the context's result set state. Returned values get no further proxy.
 */
package com.ralvibex.runtime.core.sql.aop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ResultSetHandler implements InvocationHandler {
	private JdbcContext context;
	private ProxyDataSource manager;

	public ResultSetHandler(JdbcContext context, ProxyDataSource manager) {
		super();
		this.context = context;
		this.manager = manager;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		return manager.invoke(context, context.getResultSetState().get(),
				method, args);
	}
}
