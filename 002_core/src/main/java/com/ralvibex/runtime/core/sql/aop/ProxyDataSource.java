/*
 * Wraps a DataSource so that getting a connection, and every later call on connections, statements
 * and result sets, runs through a list of interceptors. Each call builds an Invocation chain from
 * the configured interceptors followed by one default interceptor that does the real work. The
 * Connection, Statement, PreparedStatement and ResultSet handlers call back into the public
 * invoke. A context travels with each call, and its connection state is filled in after the chain
 * returns the real connection.
 */
package com.ralvibex.runtime.core.sql.aop;

import com.ralvibex.runtime.BaseException;
import com.ralvibex.runtime.core.sql.DataSourceWrapper;
import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;
import com.ralvibex.runtime.core.sql.aop.chain.Invocation;
import com.ralvibex.runtime.core.sql.aop.chain.InvocationBuilder;
import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyDataSource extends DataSourceWrapper {
	/**
	 * Looked up once and passed to the chain, so interceptors can tell which getConnection variant
	 * is in use.
	 */
	private static final Method connectionMethod = get(DataSource.class, "getConnection");
	private static final Method connectionWithCredentialsMethod = get(DataSource.class, "getConnection", String.class, String.class);

	/**
	 * Turns a failed lookup into a BaseException, raised while the class is being initialised.
	 */
	private static Method get(Class<?> clazz, String name, Class<?>... parameterTypes) {
		try {
			return clazz.getMethod(name, parameterTypes);
		}catch(NoSuchMethodException e) {
			throw new BaseException(e);
		}
	}

	private final Logger logger = LoggerFactory.getLogger(ProxyDataSource.class);

	private List<Interceptor<JdbcContext>> interceptor;

	/**
	 * A null list is replaced by an empty one, so only the default interceptor is added to each
	 * chain.
	 */
	public ProxyDataSource(DataSource dataSource, List<Interceptor<JdbcContext>> interceptor) {
		super(dataSource);
		this.interceptor = interceptor;
		if (this.interceptor == null)
			this.interceptor = Collections.emptyList();
	}

	@Override
	public Connection getConnection() throws SQLException {
		return createProxy();
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		return createProxy(username, password);
	}

	/**
	 * The argument count selects the method: 0 means getConnection() and 2 means
	 * getConnection(user, password). Any other count is rejected.
	 */
	protected Connection createProxy(final Object... args) throws SQLException {
		Method method = null;
		if (args.length == 0)
			method = connectionMethod;
		else if (args.length == 2)
			method = connectionWithCredentialsMethod;
		else
			throw new BaseException("参数不正确");

		try {
			// Fresh context for each connection. Its connection state is still empty while the
			// chain runs, so interceptors on getConnection cannot reach the connection yet.
			DefaultJdbcContext context = DefaultJdbcContext.connection();
			Connection connection = (Connection) invoke(context, dataSource,
					method, args, new Interceptor<JdbcContext>() {
						@Override
						public Object invoke(Invocation<JdbcContext> chain) throws Throwable {
							// Added last in the chain. It calls the wrapped source directly
							// instead of using reflection.
							if(args.length == 2) {
								return dataSource.getConnection((String) args[0], (String) args[1]);
							}
							else if(args.length == 0) {
								return dataSource.getConnection();
							}
							else {
								throw new BaseException("参数不正确");
							}
						}
					});
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// Falls back to this class's own loader when the thread has none.
			if(loader == null)
				loader = ProxyDataSource.class.getClassLoader();

			((DefaultJdbcState<Connection>)context.getConnectionState()).set(connection);

			// Every method on this proxy goes to a ConnectionHandler that holds this context.
			return (Connection) Proxy.newProxyInstance(loader, new Class[]{ Connection.class },
					new ConnectionHandler(context, this));
		} catch(SQLException e) {
			// SQLException passes through unchanged, so callers keep the JDBC type. Any other
			// throwable is handed to SimpleUtils.throwUnchecked.
			throw e;
		} catch (Throwable e) {
			throw SimpleUtils.throwUnchecked(e);
		}
	}

	// 经拦截器链处理后, 以反射方式调用目标对象的jdbc方法
	public Object invoke(final JdbcContext context, final Object thisObject, final Method method, final Object[] args) throws Throwable {
		return invoke(context, thisObject, method, args, new Interceptor<JdbcContext>() {
			@Override
			public Object invoke(Invocation<JdbcContext> chain) throws Throwable {
				try {
					// Reflection wraps the target's exceptions in InvocationTargetException.
					// Unwrapping rethrows the driver's own exception, for example an SQLException.
					return method.invoke(thisObject, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	private Object invoke(final JdbcContext context, final Object thisObject, final Method method,
			final Object[] args, Interceptor<JdbcContext> defaultInterceptor)
			throws Throwable {
		InvocationBuilder<JdbcContext> b = InvocationBuilder.create();
		// The default interceptor is added after the configured ones.
		b.thisObject(thisObject).method(method, args).context(context).addAll(interceptor).add(defaultInterceptor);
		final Invocation<JdbcContext> chain = b.build();
		try {
			return chain.proceed();
		} catch (Throwable e) {
			// Every failure from the chain, ordinary SQL errors included, is logged at error level
			// and then rethrown unchanged.
			logger.error("处理 jdbc Interceptor 时出现致命错误:" + e.getMessage(), e);
			throw e;
		}
	}
}
