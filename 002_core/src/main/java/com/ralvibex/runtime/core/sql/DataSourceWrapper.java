/*
 * Decorator base for a JDBC DataSource: each method forwards to the wrapped source, so a subclass
 * overrides just the calls it alters and inherits the rest.
 */
package com.ralvibex.runtime.core.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Hands every DataSource call to the wrapped data source; subclasses override what they change.
 */
public class DataSourceWrapper implements DataSource {

	/**
	 * Protected so subclasses can reach the target; it is not null-checked, so a null here fails
	 * on the first call.
	 */
	protected DataSource dataSource;

	public DataSourceWrapper(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return dataSource.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		dataSource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		dataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return dataSource.getParentLogger();
	}

	/**
	 * Unwrapping is asked of the wrapped source alone, so it sees only that source and what lies
	 * under it, not this wrapper's own class.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return dataSource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return dataSource.isWrapperFor(iface);
	}
}
