/*
 * Unchecked error raised when configuration is missing or cannot be bound.
 */
package com.ralvibex.runtime.core.config;

import com.ralvibex.runtime.BaseException;

public class ConfigException extends BaseException {

	public ConfigException(String message) {
		super(message);
	}

}
