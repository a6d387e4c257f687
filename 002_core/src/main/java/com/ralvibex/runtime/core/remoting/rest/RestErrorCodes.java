/*
 * String result codes carried in a ResponseMessage: one for success and three for kinds of
 * failure.
 */
package com.ralvibex.runtime.core.remoting.rest;

public interface RestErrorCodes {
	public static final String OK = "0";
	public static final String ERROR = "1";
	public static final String APPLICATION_ERROR = "2";
	public static final String MODEL_ERROR = "3";
}
