/*
 * Reads configuration values from a database table through JdbcTemplate, matching system name,
 * domain, key and requested type against one row. The row's DATA column is preferred over VALUE,
 * and the text is then converted by type, with lists and maps parsed as JSON by Gson.
 * setDataSource must be called before use, and setTableName replaces the default table.
 */
package com.ralvibex.runtime.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class LocalDatabaseConfigServiceProvider implements
		ConfigurationServiceProvider {

	private JdbcTemplate jdbcTemplate;
	private String tableName = "LM_CONFIG.T_CONFIG";
	private Gson gson;

	/**
	 * The TypeTokens keep the generic element types, so Gson builds a List of String and a
	 * LinkedHashMap of String to String, the latter keeping the JSON key order.
	 */
	private Type typeOfList = new TypeToken<List<String>>() {
	}.getType();

	private Type typeOfMap = new TypeToken<LinkedHashMap<String, String>>() {
	}.getType();

	public LocalDatabaseConfigServiceProvider() {
		GsonBuilder builder = new GsonBuilder();
		gson = builder.create();
	}

	public void setDataSource(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public <T> Configuration<T> getValue(ConfigContext context) {

		String value = doGetValue(context);

		if (value == null) {
			return new Configuration<T>(false, null);
		}

		if ("string".equals(context.getType())) {
			return new Configuration<T>(true, (T) value);
		} else if ("int".equals(context.getType())) {
			return new Configuration<T>(true, (T) Integer.valueOf(value));
		} else if ("long".equals(context.getType())) {
			return new Configuration<T>(true, (T) Long.valueOf(value));
		} else if ("bool".equals(context.getType())) {
			return new Configuration<T>(true,
					(T) SimpleConfigConverter.toBoolean(value));
		} else if ("list".equals(context.getType())) {
			// For example, the text ["a","b"] becomes a two-item list; JSON that does not fit the
			// type makes Gson throw out of getValue.
			return new Configuration<T>(true, (T) toList(value));
		} else if ("map".equals(context.getType())) {
			return new Configuration<T>(true, (T) toMap(value));
		}
		// 不支持的类型
		return new Configuration<T>(false, null);
	}

	private List<String> toList(String value) {
		return gson.fromJson(value, typeOfList);
	}

	private Map<String, String> toMap(String value) {
		return gson.fromJson(value, typeOfMap);
	}

	private String doGetValue(ConfigContext context) {

		// The table name is appended as text, while the four match values are bound as parameters
		// in the order system name, domain, key, type.
		String sql = new StringBuilder().append("select VALUE, DATA")
				.append(" from ").append(tableName)
				.append(" where SYSTEM_NAME=? and DOMAIN=? and KEY=? and VALUE_TYPE=?")
				.toString();

		try {

			// queryForMap needs exactly one row. Zero or several rows throw an
			// IncorrectResultSizeDataAccessException, which is reported as absent; other data
			// access errors reach the caller.
			Map<String, Object> result = jdbcTemplate.queryForMap(sql,
					new Object[] { context.getSysName(), context.getDomain(),
							context.getKey(), context.getType() });

			// A non-null DATA is used even when VALUE is also set. Both columns are cast to
			// String, so they must come back as character data.
			if (result.get("DATA") != null) {
				return (String) result.get("DATA");
			}

			return (String) result.get("VALUE");

		} catch (IncorrectResultSizeDataAccessException e) {
			return null;
		}
	}
}
