/*
 * Wraps a DataSource so that getConnection, and every later call on the returned connection, runs
 * through a list of interceptors that ends in a reflective call on the real object. Each call is
 * packed into a JdbcInvocation. A fresh chain is then built from the configured interceptors in
 * list order followed by DefaultInterceptor, and started. The connection is returned as a proxy
 * whose ConnectionHandler reuses invoke for its own calls.
 */
package com.ralvibex.runtime.core.sql.filter;

import com.ralvibex.runtime.core.sql.DataSourceWrapper;
import com.ralvibex.runtime.util.etc.SimpleUtils;
import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;
import com.ralvibex.runtime.core.sql.aop.chain.InvocationBuilder;
import com.ralvibex.runtime.core.sql.aop.chain.Invocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class FilterDataSource extends DataSourceWrapper {
	
	private static Method CONNECTION_METHOD;
	
	private static Method CONNECTION_WITH_CREDENTIALS_METHOD;
	
	static {
		// Resolved once when the class loads; a lookup failure makes class initialisation fail.
		try {
			CONNECTION_METHOD = DataSource.class.getMethod("getConnection");
			CONNECTION_WITH_CREDENTIALS_METHOD = DataSource.class.getMethod("getConnection", String.class, String.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<Interceptor<JdbcInvocation>> interceptor;
	
	private DefaultInterceptor defaultInterceptor = new DefaultInterceptor();

	public FilterDataSource(DataSource dataSource, List<Interceptor<JdbcInvocation>> interceptor) {
		super(dataSource);
		// Copied, so later changes to the caller's list do not alter the chain.
		this.interceptor = new ArrayList<>(interceptor);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return doGetConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return doGetConnection(username, password);
	}

	protected Connection doGetConnection(Object... args) {
		Method method = null;
		// The argument count picks the DataSource method: none means getConnection(), two means
		// user and password.
		if (args.length == 0) {
			method = CONNECTION_METHOD;
		} else if (args.length == 2) {
			method = CONNECTION_WITH_CREDENTIALS_METHOD;
		} else {
			throw new IllegalArgumentException("参数不正确");
		}
		JdbcContext context = new JdbcContextBuilder().filterDataSource(this).build();
		Connection connection;
		try {
			// Interceptors on this call see a context without a connection; the connection is
			// added only after the real one is returned.
			connection = invoke(dataSource, method, args, context);
			context = JdbcContextBuilder.from(context).connection(connection).build();
		} catch (Throwable e) {
			throw SimpleUtils.throwUnchecked(e);
		}
		return (Connection) SimpleUtils.proxy(new ConnectionHandler(context, this), new Class<?>[] { Connection.class });
	}

	protected <T> T invoke(Object thisObject, Method method, Object[] arguments, JdbcContext jdbc) throws Throwable {
		JdbcInvocation context = new JdbcInvocation(thisObject, method, arguments, jdbc);
		return invoke(context);
	}

	protected <T> T invoke(JdbcInvocation context) throws Throwable {
		InvocationBuilder<JdbcInvocation> builder = InvocationBuilder.create();
		// An interceptor that returns without calling proceed() skips the rest of the chain,
		// including the real call.
		builder.context(context).addAll(interceptor).add(defaultInterceptor);
		Invocation<JdbcInvocation> invocation = builder.build();
		return (T) invocation.proceed();
	}

	class DefaultInterceptor implements Interceptor<JdbcInvocation> {

		@Override
		public Object invoke(Invocation<JdbcInvocation> invocation) throws Throwable {
			JdbcInvocation context = invocation.getContext();
			try {
				return context.getMethod().invoke(context.getThisObject(), context.getArguments());
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the exception the real method
				// threw, such as an SQLException.
				throw e.getCause();
			}
		}
	}
}
