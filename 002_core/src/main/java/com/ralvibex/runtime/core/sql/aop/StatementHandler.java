/*
 * Handles calls on a proxied plain Statement. A plain Statement receives its SQL per call, so
 * executeQuery, executeUpdate and execute each get a child context that carries the SQL passed to
 * them, and executeQuery also returns a ResultSet proxy. All other methods go through the chain
 * with the statement's own context.
 */
package com.ralvibex.runtime.core.sql.aop;

import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;

public class StatementHandler implements InvocationHandler {
	private JdbcContext context;
	private ProxyDataSource manager;

	public StatementHandler(JdbcContext context,
			ProxyDataSource manager) {
		super();
		this.context = context;
		this.manager = manager;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Matching is by name only, so overloads with extra arguments also come here. args[0] is
		// still the SQL.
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
		DefaultJdbcContext context = DefaultJdbcContext.resultSet(this.context);
		// Set before the call, so interceptors on this query see its SQL.
		context.setSql((String)args[0]);
		ResultSet resultSet = (ResultSet) manager.invoke(context, context
				.getStatementState().get(), method, args);
		((DefaultJdbcState<ResultSet>)context.getResultSetState()).set(resultSet);

		return (ResultSet) SimpleUtils.proxy(
				new ResultSetHandler(context, manager),
				new Class[] { ResultSet.class });
	}

	protected Integer executeUpdate(Method method, Object[] args) throws Throwable {
		// A result set context is used even though no result set is produced. This gives the call
		// its own SQL without changing the statement context, and its result set state stays
		// empty.
		DefaultJdbcContext context = DefaultJdbcContext.resultSet(this.context);
		context.setSql((String)args[0]);
		return (Integer) manager.invoke(context,
				context.getStatementState().get(), method, args);
	}

	protected Boolean execute(Method method, Object[] args) throws Throwable {
		// As in executeUpdate, the SQL goes on a child context, so the statement context keeps a
		// null SQL for later calls such as getResultSet.
		DefaultJdbcContext context = DefaultJdbcContext.resultSet(this.context);
		context.setSql((String) args[0]);
		return (Boolean) manager.invoke(context,
				context.getStatementState().get(), method, args);
	}
}
