/*
 * Fluent builder for ResponseMessage: each setter stores one value and returns the builder, and
 * build copies the current values into a new message.
 */
package com.ralvibex.runtime.core.remoting.rest;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ResponseMessageBuilder {

	public static ResponseMessageBuilder custom() {
		return new ResponseMessageBuilder();
	}

	/**
	 * Starts as success, so a message is a failure only after fail() is called.
	 */
	private boolean success = true;
	private String code;
	private String message;
	private Object data;
	private String stack;

	private String moduleCode;
	private String moduleErrorCode;

	public ResponseMessageBuilder success() {
		this.success = true;
		return this;
	}

	public ResponseMessageBuilder fail() {
		this.success = false;
		return this;
	}

	public ResponseMessageBuilder code(String code) {
		this.code = code;
		return this;
	}

	public ResponseMessageBuilder message(String message) {
		this.message = message;
		return this;
	}

	public ResponseMessageBuilder data(Object data) {
		this.data = data;
		return this;
	}

	public ResponseMessageBuilder stack(String stack) {
		this.stack = stack;
		return this;
	}

	public ResponseMessageBuilder moduleCode(String moduleCode) {
		this.moduleCode = moduleCode;
		return this;
	}

	public ResponseMessageBuilder moduleErrorCode(String moduleErrorCode) {
		this.moduleErrorCode = moduleErrorCode;
		return this;
	}

	/**
	 * Stores the full printed stack trace as text, cause chain included; the String overload
	 * stores its text as given.
	 */
	public ResponseMessageBuilder stack(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		this.stack = writer.toString();
		return this;
	}

	/**
	 * Later setter calls don't change messages already built, so one builder can produce several
	 * variants.
	 */
	public ResponseMessage build() {
		return new ResponseMessage(this.success, this.message, this.code, this.stack, this.data, this.moduleCode,
				this.moduleErrorCode);
	}

}
