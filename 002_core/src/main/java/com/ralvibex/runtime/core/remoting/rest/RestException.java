/*
 * REST failure that can carry the reply's error code beside the message and cause; constructors
 * that take no code leave it null.
 */
package com.ralvibex.runtime.core.remoting.rest;

import com.ralvibex.runtime.BaseException;

/**
 * A failed REST exchange, with the reply's error code when there is one.
 */
public class RestException extends BaseException {

	/**
	 * Null unless a constructor taking a code set it, so a caller should check it before
	 * comparing.
	 */
	private String code;

	public RestException() {
		super();
	}

	public RestException(String message) {
		super(message);
	}

	public RestException(String message, String code) {
		super(message);
		this.code = code;
	}

	public RestException(String message, Throwable cause) {
		super(message, cause);
	}

	public RestException(String message, Throwable cause, String code) {
		super(message, cause);
		this.code = code;
	}

	public RestException(Throwable cause) {
		super(cause);
	}

	public RestException(Throwable cause, String code) {
		super(cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
