/*
 * Remote failure for a reply not read in time; it wraps the cause.
 */
package com.ralvibex.runtime.core.remoting;

public class ReadTimeoutException extends RemoteException {

	public ReadTimeoutException(Throwable cause) {
		super(cause);
	}
}
