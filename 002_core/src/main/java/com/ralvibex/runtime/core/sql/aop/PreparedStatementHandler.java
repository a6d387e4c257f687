/*
 * Handles calls on a proxied PreparedStatement. executeQuery runs through ProxyDataSource's chain
 * under a result set context and returns a ResultSet proxy. executeUpdate, execute and all other
 * methods run through the chain on the real statement with the statement's own context.
 */
package com.ralvibex.runtime.core.sql.aop;

import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;

public class PreparedStatementHandler implements InvocationHandler {
	private JdbcContext context;
	private ProxyDataSource manager;

	public PreparedStatementHandler(JdbcContext context,
			ProxyDataSource manager) {
		super();
		this.context = context;
		this.manager = manager;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Matching is by name, so overloads that take no arguments and overloads that take SQL are
		// handled alike.
		if ("executeQuery".equals(method.getName())) {
			return executeQuery(method, args);
		}
		else if ("executeUpdate".equals(method.getName())) {
			return executeUpdate(method, args);
		}
		else if ("execute".equals(method.getName())) {
			return execute(method, args);
		}
		return manager.invoke(context, context.getStatementState().get(),
				method, args);
	}

	protected ResultSet executeQuery(Method method, Object[] args)
			throws Throwable {
		// The child context shares the connection state and the statement state. It carries the
		// SQL recorded when the statement was prepared.
		DefaultJdbcContext context = DefaultJdbcContext.resultSet(this.context);
		ResultSet resultSet = (ResultSet) manager.invoke(context, context
				.getStatementState().get(), method, args);
		((DefaultJdbcState<ResultSet>)context.getResultSetState()).set(resultSet);

		return (ResultSet) SimpleUtils.proxy(
				new ResultSetHandler(context, manager),
				new Class[] { ResultSet.class });
	}

	/**
	 * Uses the statement's own context, and no child is created because no result set is returned.
	 */
	protected Integer executeUpdate(Method method, Object[] args) throws Throwable {
		return (Integer) manager.invoke(context,
                context.getStatementState().get(), method, args);
	}

	/**
	 * A result set fetched afterwards with getResultSet takes the generic path and is returned
	 * without a proxy.
	 */
	protected Boolean execute(Method method, Object[] args) throws Throwable {
		return (Boolean) manager.invoke(context,
                context.getStatementState().get(), method, args);
	}
}
