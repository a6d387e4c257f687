/*
 * Creates JdbcContext objects and derives new ones from existing ones. from() copies every field
 * of a context into a builder, setters change selected fields, and build() returns a new
 * DefaultJdbcContext. The attribute map is passed by reference, so all contexts derived from one
 * root read and write the same attributes, while their other fields can differ.
 */
package com.ralvibex.runtime.core.sql.filter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcContextBuilder {

	public static JdbcContextBuilder from(JdbcContext context) {
		// Throws ClassCastException for any JdbcContext that this builder did not create.
		return new JdbcContextBuilder((DefaultJdbcContext) context);
	}

	public JdbcContextBuilder() {
		// Only root contexts get a new map; FilterDataSource makes one for each getConnection
		// call.
		this.attributes = new ConcurrentHashMap<>();
	}

	public JdbcContextBuilder(DefaultJdbcContext context) {
		// This is the same map, not a copy: an attribute set on a statement's context is visible
		// on its connection's context.
		this.attributes = context.attributes;
		this.sql = context.getSql();
		this.filterDataSource = context.getFilterDataSource();
		this.connection = context.getConnection();
		this.preparedStatement = context.getPreparedStatement();
		this.statement = context.getStatement();
		this.resultSet = context.getResultSet();
	}

	private ConcurrentHashMap<String, Object> attributes;

	private String sql;

	private FilterDataSource filterDataSource;

	private Connection connection;

	private PreparedStatement preparedStatement;

	private Statement statement;

	private ResultSet resultSet;

	public JdbcContextBuilder filterDataSource(FilterDataSource filterDataSource) {
		this.filterDataSource = filterDataSource;
		return this;
	}

	public JdbcContextBuilder sql(String sql) {
		this.sql = sql;
		return this;
	}

	public JdbcContextBuilder connection(Connection connection) {
		this.connection = connection;
		return this;
	}

	public JdbcContextBuilder preparedStatement(PreparedStatement preparedStatement) {
		this.preparedStatement = preparedStatement;
		return this;
	}

	public JdbcContextBuilder statement(Statement statement) {
		this.statement = statement;
		return this;
	}

	public JdbcContextBuilder resultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
		return this;
	}

	public JdbcContext build() {
		// Each call returns a separate object, so one builder can produce several contexts.
		DefaultJdbcContext context = new DefaultJdbcContext();
		context.attributes = attributes;
		context.connection = connection;
		context.filterDataSource = filterDataSource;
		context.sql = sql;
		context.preparedStatement = preparedStatement;
		context.statement = statement;
		context.resultSet = resultSet;
		return context;
	}

	public class DefaultJdbcContext implements JdbcContext {

		private ConcurrentHashMap<String, Object> attributes;

		private String sql;

		private FilterDataSource filterDataSource;

		private Connection connection;

		private PreparedStatement preparedStatement;

		private Statement statement;

		private ResultSet resultSet;

		public String getSql() {
			return sql;
		}

		public FilterDataSource getFilterDataSource() {
			return filterDataSource;
		}

		@Override
		public Connection getConnection() {
			return connection;
		}

		@Override
		public PreparedStatement getPreparedStatement() {
			return preparedStatement;
		}

		@Override
		public Statement getStatement() {
			return statement;
		}

		@Override
		public ResultSet getResultSet() {
			return resultSet;
		}

		@Override
		public void setAttribute(String name, Object value) {
			// ConcurrentHashMap rejects null values, so a null value removes the entry; a null
			// name still throws NullPointerException.
			if (value == null) {
				attributes.remove(name);
			} else {
				attributes.put(name, value);
			}
		}

		@Override
		public Object getAttribute(String name) {
			return attributes.get(name);
		}
	}
}
