/*
 * Answers SASL prompts on the client side with the realm, name and password given to the
 * constructor. The name and password are supplied on their own prompts and the realm on its
 * prompt. Any other callback type throws UnsupportedCallbackException, which aborts the
 * authentication.
 */
package com.ralvibex.runtime.core.jmx;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

public class SaslClientCallbackHandler implements CallbackHandler {
	private String realm;
	private String name;
	private String password;

	public SaslClientCallbackHandler(String realm, String name, String password) {
		super();
		this.realm = realm;
		this.name = name;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback item : callbacks) {
			if (item instanceof NameCallback) {
				NameCallback ncb = (NameCallback) item;
				ncb.setName(name);
			} else if (item instanceof PasswordCallback) {
				PasswordCallback pcb = (PasswordCallback) item;
				// Each password prompt receives a newly built char array.
				pcb.setPassword(password.toCharArray());
			} else if (item instanceof RealmCallback) {
				RealmCallback r = (RealmCallback) item;
				// DIGEST-MD5 folds the realm into the response, so it must equal the realm the
				// server uses.
				r.setText(realm);
			} else {
				throw new UnsupportedCallbackException(item);
			}
		}
	}

}
