package com.ralvibex.runtime.core.remoting.rest;

import com.google.gson.JsonElement;

/**
 * The reply envelope as RestClient reads it; data stays JSON until the result type is known.
 */
public class ResponseMessageStub {

	private boolean success;
	private String message;
	private String code;
	private String stack;
	private String moduleCode;
	private String moduleErrorCode;
	private JsonElement data;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	public String getStack() {
		return stack;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public String getModuleErrorCode() {
		return moduleErrorCode;
	}

	public JsonElement getData() {
		return data;
	}
}
