/*
 * Request envelope; RestClient serializes it to JSON with the call parameter under data.
 */
package com.ralvibex.runtime.core.remoting.rest;

public class RequestMessage<T> {

	private T data;

	public RequestMessage(T data) {
		this.data = data;
	}

	public T getData() {
		return this.data;
	}

}
