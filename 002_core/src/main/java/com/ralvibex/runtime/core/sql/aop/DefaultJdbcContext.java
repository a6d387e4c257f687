/*
 * Mutable JdbcContext with a factory method for each level of JDBC objects. A statement context
 * shares its parent's connection state, and a result set context shares both the connection state
 * and the statement state. The child therefore reads and writes the same state objects as its
 * parent.
 */
package com.ralvibex.runtime.core.sql.aop;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DefaultJdbcContext implements JdbcContext {
	private String sql;
	private JdbcState<Connection> connectionState;
	private JdbcState<Statement> statementState;
	private JdbcState<ResultSet> resultSetState;

	public static DefaultJdbcContext connection() {
		// Only the connection state exists. The sql, statement state and result set state are
		// null, so getStatementState on this context returns null.
		return new DefaultJdbcContext(null, new DefaultJdbcState<Connection>(), null, null);
	}

	public static DefaultJdbcContext statement(JdbcContext origin) {
		// The SQL text is copied when the context is created. A later setSql on either context
		// does not affect the other.
		return new DefaultJdbcContext(origin.getSql(), origin.getConnectionState(),
				new DefaultJdbcState<Statement>(), null);
	}

	public static DefaultJdbcContext resultSet(JdbcContext origin) {
		// Reuses the parent's statement state, so the real statement can still be reached from the
		// result set level.
		return new DefaultJdbcContext(origin.getSql(), origin.getConnectionState(),
				origin.getStatementState(), new DefaultJdbcState<ResultSet>());
	}

	public DefaultJdbcContext(String sql,
			JdbcState<Connection> connectionState,
			JdbcState<Statement> statementState,
			JdbcState<ResultSet> resultSetState) {
		super();
		this.sql = sql;
		this.connectionState = connectionState;
		this.statementState = statementState;
		this.resultSetState = resultSetState;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	@Override
	public JdbcState<Connection> getConnectionState() {
		return connectionState;
	}

	@Override
	public JdbcState<Statement> getStatementState() {
		return statementState;
	}

	@Override
	public JdbcState<ResultSet> getResultSetState() {
		return resultSetState;
	}
}
