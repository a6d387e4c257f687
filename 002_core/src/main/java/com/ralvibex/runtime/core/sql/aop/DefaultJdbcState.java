package com.ralvibex.runtime.core.sql.aop;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The creation time is taken when the state is made, before the JDBC object is set.
 */
public class DefaultJdbcState<T> implements JdbcState<T> {

	private final long creationTime = System.currentTimeMillis();

	private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private T object;

	public void set(T object) {
		this.object = object;
	}

	@Override
	public void setAttribute(String name, Object value) {
		// A null value removes the name, since ConcurrentHashMap rejects null values.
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

	@Override
	public T get() {
		return object;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}
}
