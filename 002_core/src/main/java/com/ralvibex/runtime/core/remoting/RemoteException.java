package com.ralvibex.runtime.core.remoting;

import com.ralvibex.runtime.BaseException;

/**
 * A remote call that failed on the way or on the server side.
 */
public class RemoteException extends BaseException {

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(Throwable cause) {
		super(cause);
	}
}
