/*
 * Remote failure for a connection not made in time; it wraps the cause.
 */
package com.ralvibex.runtime.core.remoting;

public class ConnectTimeoutException extends RemoteException {

	public ConnectTimeoutException(Throwable cause) {
		super(cause);
	}
}
