/*
 * Handles every call on a proxied Connection. createStatement and prepareStatement each get a
 * child context that holds the real statement, and they return a statement proxy, so later
 * statement calls also pass through ProxyDataSource's interceptor chain. Every other method runs
 * through that chain on the real connection held in the context.
 */
package com.ralvibex.runtime.core.sql.aop;

import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class ConnectionHandler implements InvocationHandler {
	private ProxyDataSource manager;
	/**
	 * Context created together with the connection. Its connection state holds the real
	 * Connection.
	 */
	private JdbcContext context;

	public ConnectionHandler(JdbcContext context, ProxyDataSource manager) {
		super();
		this.context = context;
		this.manager = manager;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Matching is by name only, so every overload of prepareStatement and createStatement
		// takes these paths.
		if ("prepareStatement".equals(method.getName())) {
			return prepareStatement(method, args);
		} else if ("createStatement".equals(method.getName())) {
			return createStatement(method, args);
		}
		return manager.invoke(context, context.getConnectionState().get(),
				method, args);
	}

	protected PreparedStatement prepareStatement(Method method, Object[] args)
			throws Throwable {
		// The new context shares the connection state but has its own statement state, so each
		// statement keeps its own attributes.
		DefaultJdbcContext context = DefaultJdbcContext.statement(this.context);
		PreparedStatement statement = (PreparedStatement) manager.invoke(
				context, context.getConnectionState().get(), method, args);
		// args[0] is the SQL in every prepareStatement overload. It is recorded after the call, so
		// interceptors on prepareStatement itself see the connection context's SQL, while calls on
		// the returned proxy see this text.
		context.setSql((String)args[0]);
		((DefaultJdbcState<Statement>)context.getStatementState()).set(statement);

		return (PreparedStatement)SimpleUtils.proxy(new PreparedStatementHandler(context, manager),
				new Class[] { PreparedStatement.class });
	}

	protected Statement createStatement(Method method, Object[] args)
			throws Throwable {
		DefaultJdbcContext context = DefaultJdbcContext.statement(this.context);
		Statement statement = (Statement)manager.invoke(context, context.getConnectionState().get(), method, args);
		((DefaultJdbcState<Statement>)context.getStatementState()).set(statement);
		return (Statement)SimpleUtils.proxy(new StatementHandler(context, manager),
				new Class[] { Statement.class });
	}
}
