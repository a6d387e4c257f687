package com.ralvibex.runtime.core.config;

/**
 * A looked-up value and whether any provider had it.
 */
public class Configuration<T> {

	private boolean present;

	private T value;

	public Configuration(boolean present, T value) {
		this.present = present;
		this.value = value;
	}

	public boolean isPresent() {
		return present;
	}

	public T getValue() {
		return value;
	}

}
