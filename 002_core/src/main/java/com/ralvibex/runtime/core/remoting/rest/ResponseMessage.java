/*
 * Read-only result envelope of a remote REST call. It holds a success flag, a code, a message and
 * stack trace text for failures, the payload in data, and module-level codes;
 * ResponseMessageBuilder fills it in.
 */
package com.ralvibex.runtime.core.remoting.rest;

public class ResponseMessage {

	private boolean success = true;
	private String message;
	private String code;
	private String stack;
	private Object data;

	private String moduleCode;
	private String moduleErrorCode;

	public ResponseMessage(boolean success, String message, String code, String stack, Object data, String moduleCode,
			String moduleErrorCode) {
		// The constructor sets every field, so the success default of true only takes effect
		// through the builder.
		super();
		this.success = success;
		this.message = message;
		this.code = code;
		this.stack = stack;
		this.data = data;
		this.moduleCode = moduleCode;
		this.moduleErrorCode = moduleErrorCode;
	}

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

	public Object getData() {
		return data;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public String getModuleErrorCode() {
		return moduleErrorCode;
	}

}
