package com.ralvibex.runtime;

/**
 * An application error whose message is meant for the caller; a REST call answers it with code "2".
 */
public class ApplicationException extends BaseException {

    public ApplicationException(String message) {
        super(message);
    }
}
