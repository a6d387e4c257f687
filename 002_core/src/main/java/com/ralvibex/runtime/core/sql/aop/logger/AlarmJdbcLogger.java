/*
 * Logs an info-level alarm when a JDBC execute call takes at least a set number of milliseconds,
 * or when a connection is closed after being open longer than a set limit. log() dispatches on the
 * type of the intercepted object and filters by method name. For prepared statements the SQL comes
 * from the context; for plain statements it comes from the first argument.
 */
package com.ralvibex.runtime.core.sql.aop.logger;

import com.ralvibex.runtime.core.sql.aop.JdbcContext;
import com.ralvibex.runtime.core.sql.aop.chain.Invocation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmJdbcLogger implements JdbcLogger {

	private final Logger logger = LoggerFactory.getLogger(AlarmJdbcLogger.class);

	/**
	 * Milliseconds; an execute call whose duration equals or exceeds this is logged.
	 */
	private long executeMaxDuration = 10000; ///< 默认10秒

	/**
	 * Milliseconds; a connection is logged on close only when its open time is strictly greater
	 * than this.
	 */
	private long connectionOpenMaxDuration = 30000; ///< 默认30秒

	private static final List<String> EXECUTE_NAMES = Arrays.asList("executeQuery", "executeUpdate", "execute");

	public void setExecuteMaxDuration(long executeMaxDuration) {
		this.executeMaxDuration = executeMaxDuration;
	}
	public void setConnectionOpenMaxDuration(long connectionOpenMaxDuration) {
		this.connectionOpenMaxDuration = connectionOpenMaxDuration;
	}

	@Override
	public void log(Invocation<JdbcContext> invocation, long id, long duration, Throwable ex, Object returns) {
		// PreparedStatement is tested first because it is also a Statement; otherwise statement()
		// would read a first argument that parameterless executes do not have.
		if (invocation.getThis() instanceof PreparedStatement) {
			preparedStatement(invocation, id, duration, ex, returns);
		} else if (invocation.getThis() instanceof Statement) {
			statement(invocation, id, duration, ex, returns);
		} else if (invocation.getThis() instanceof Connection) {
			connection(invocation, id, duration, ex, returns);
		}
	}

	private void connection(Invocation<JdbcContext> invocation, long id, long duration, Throwable ex, Object returns) {
		if (!"close".equals(invocation.getMethod().getName())) {
			return;
		}
		// Open time is now minus the recorded creation time: a connection created 45000 ms ago
		// gives t = 45000, which is over the 30000 default.
		long t = System.currentTimeMillis() - invocation.getContext().getConnectionState().getCreationTime();
		if (t > connectionOpenMaxDuration) {
			logger.info("connection alarm, open duration = {}", t);
		}
	}

	private void preparedStatement(Invocation<JdbcContext> invocation, long id, long duration, Throwable ex,
			Object returns) {
		if (!EXECUTE_NAMES.contains(invocation.getMethod().getName())) {
			return;
		}
		logSqlAlarm(invocation, id, duration, ex, returns, invocation.getContext().getSql());
	}

	private void statement(Invocation<JdbcContext> invocation, long id, long duration, Throwable ex, Object returns) {
		if (!EXECUTE_NAMES.contains(invocation.getMethod().getName())) {
			return;
		}
		logSqlAlarm(invocation, id, duration, ex, returns, (String) invocation.getArguments()[0]);
	}

	private void logSqlAlarm(Invocation<JdbcContext> invocation, long id, long duration, Throwable ex, Object returns,
			String sql) {
		// With the default limit, a duration of 10000 is logged and 9999 is not.
		if (duration < executeMaxDuration) {
			return;
		}

		logger.info("sql alarm, execute duration = {}, sql = {}", duration, sql);
	}
}
