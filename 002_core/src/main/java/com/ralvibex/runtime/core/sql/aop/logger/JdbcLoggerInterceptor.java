/*
 * Times intercepted calls on statements, connections and data sources, and passes each outcome to
 * every configured JdbcLogger. A getConnection call on a data source stores a ConnectionState with
 * a fresh sequence id in the context's connection state, and later calls read that id back from
 * there. Logging runs after the call whether it returned or threw. The result or exception is then
 * passed on unchanged.
 */
package com.ralvibex.runtime.core.sql.aop.logger;

import com.ralvibex.runtime.core.sql.aop.JdbcContext;
import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;
import com.ralvibex.runtime.core.sql.aop.chain.Invocation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcLoggerInterceptor implements Interceptor<JdbcContext> {

	private final Logger logger = LoggerFactory.getLogger(JdbcLoggerInterceptor.class);

	/**
	 * Shared counter; every DataSource call advances it, including calls other than getConnection.
	 */
	private AtomicLong seq = new AtomicLong();

	private List<JdbcLogger> loggers = Collections.emptyList();

	public void setLoggers(List<JdbcLogger> loggers) {
		this.loggers = loggers;
	}

	@Override
	public Object invoke(Invocation<JdbcContext> invocation) throws Throwable {
		if (invocation.getThis() instanceof PreparedStatement) {
			return invokeCore(invocation);
		}
		if (invocation.getThis() instanceof Statement) {
			return invokeCore(invocation);
		}
		if (invocation.getThis() instanceof Connection) {
			return invokeCore(invocation);
		}

		if (invocation.getThis() instanceof DataSource) {
			return invokeDataSource(invocation);
		}

		// Other targets pass through without timing or logging.
		return invocation.proceed();
	}

	private Object invokeDataSource(Invocation<JdbcContext> invocation) throws Throwable {
		long id = seq.incrementAndGet();
		if ("getConnection".equals(invocation.getMethod().getName())) {
			ConnectionState state = new ConnectionState();
			state.setId(id);
			invocation.getContext().getConnectionState().setAttribute(ConnectionState.class.getName(), state);
		}

		return invokeCore(invocation);
	}

	private Object invokeCore(Invocation<JdbcContext> invocation) throws Throwable {
		long now = System.currentTimeMillis();
		Object result = null;
		Throwable ex = null;
		// Looked up under the same class-name key that invokeDataSource stores it with.
		ConnectionState state = (ConnectionState) invocation.getContext().getConnectionState()
				.getAttribute(ConnectionState.class.getName());
		try {
			result = invocation.proceed();
		} catch (Throwable e) {
			ex = e;
		}
		try {
			log(invocation, state.getId(), System.currentTimeMillis() - now, ex, result);
		} catch (Throwable e) {
			logger.error("打印日志时出现致命错误:" + e.getMessage(), e);
		}
		if (ex != null) {
			throw ex;
		}
		return result;
	}

	private void log(Invocation<JdbcContext> invocation, long id, long duration, Throwable ex, Object returns) {
		for (JdbcLogger item : loggers) {
			item.log(invocation, id, duration, ex, returns);
		}
	}

	private class ConnectionState {

		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}
}
