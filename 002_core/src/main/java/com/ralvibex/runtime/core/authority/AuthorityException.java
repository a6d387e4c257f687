/*
 * Reports a denied access with the principal, the checked object and the authority set it
 * required, so a handler can tell who was refused and for what.
 */
package com.ralvibex.runtime.core.authority;

import com.ralvibex.runtime.BaseException;

import java.util.Set;

public class AuthorityException extends BaseException {

    private Principal principal;

    private Object securable;

    private Set<String> requireOfAuthority;

    public AuthorityException(String message, Principal principal, Object securable, Set<String> requireOfAuthority) {
        super(message);
        this.principal = principal;
        this.securable = securable;
        this.requireOfAuthority = requireOfAuthority;
    }

    /**
     * Leaves the message null; only the three carried values describe the failure.
     */
    public AuthorityException(Principal principal, Object securable, Set<String> requireOfAuthority) {
        this(null, principal, securable, requireOfAuthority);
    }

    public Principal getPrincipal() {
        return principal;
    }

    public Object getSecurable() {
        return securable;
    }

    public Set<String> getRequireOfAuthority() {
        return requireOfAuthority;
    }
}
