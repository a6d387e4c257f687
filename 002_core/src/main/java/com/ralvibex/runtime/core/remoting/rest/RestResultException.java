/*
 * Deprecated exception type for error results. Each constructor hands its message, cause and
 * optional code string unchanged to the matching RestException constructor, and no state or
 * behaviour is added.
 */
package com.ralvibex.runtime.core.remoting.rest;

/**
 * 错误结果异常
 */
@Deprecated
public class RestResultException extends RestException {

	private static final long serialVersionUID = -7653809598206908472L;

	public RestResultException() {
		super();
	}

	public RestResultException(String message, String code) {
		super(message, code);
	}

	public RestResultException(String message, Throwable cause, String code) {
		super(message, cause, code);
	}

	public RestResultException(String message, Throwable cause) {
		super(message, cause);
	}

	public RestResultException(String message) {
		super(message);
	}

	public RestResultException(Throwable cause, String code) {
		super(cause, code);
	}

	public RestResultException(Throwable cause) {
		super(cause);
	}
}
