/*
 * Handles every call on a proxied Connection. Statement factory methods return proxies of their
 * own; all other methods go through the data source's interceptor chain against the real
 * connection, using this connection's context.
 */
package com.ralvibex.runtime.core.sql.filter;

import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class ConnectionHandler implements InvocationHandler {

	private JdbcContext context;

	private FilterDataSource filterDataSource;

	public ConnectionHandler(JdbcContext context, FilterDataSource filterDataSource) {
		this.context = context;
		this.filterDataSource = filterDataSource;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if ("prepareStatement".equals(method.getName())) {
			return prepareStatement(method, args);
		} else if ("createStatement".equals(method.getName())) {
			return createStatement(method, args);
		} else {
			return filterDataSource.invoke(context.getConnection(), method, args, context);
		}
	}

	protected PreparedStatement prepareStatement(Method method, Object[] args) throws Throwable {
		// The SQL goes into the context before the call so that interceptors on prepareStatement
		// can see it; derived contexts share the same attribute map.
		JdbcContext c = JdbcContextBuilder.from(context).sql((String) args[0]).build();
		PreparedStatement statement = (PreparedStatement) filterDataSource.invoke(context.getConnection(), method,
				args, c);
		// The statement exists only after the call, so it is added afterwards to the context that
		// the proxy's handler uses for later calls.
		c = JdbcContextBuilder.from(c).preparedStatement(statement).build();
		return (PreparedStatement) SimpleUtils.proxy(new PreparedStatementHandler(c, filterDataSource),
				new Class<?>[] { PreparedStatement.class });
	}

	protected Statement createStatement(Method method, Object[] args) throws Throwable {
		// createStatement takes no SQL, so the connection's own context is passed.
		Statement statement = (Statement) filterDataSource.invoke(context.getConnection(), method, args, context);
		JdbcContext c = JdbcContextBuilder.from(context).statement(statement).build();
		return (Statement) SimpleUtils.proxy(new StatementHandler(c, filterDataSource),
				new Class<?>[] { Statement.class });
	}
}
