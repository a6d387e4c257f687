/*
 * Performs one access check by chaining three providers. The current principal comes from
 * authentication, the required authorities come from the securable provider, and the authorization
 * provider decides. A refusal becomes an AuthorityException that carries all three inputs.
 */
package com.ralvibex.runtime.core.authority;

import java.util.Set;

public class SimpleAuthorityGuard {
    private AuthenticationProvider authenticationProvider;
    private SecurableProvider securableProvider;
    private AuthorizationProvider authorizationProvider;

    public SimpleAuthorityGuard(AuthenticationProvider authenticationProvider, SecurableProvider securableProvider, AuthorizationProvider authorizationProvider) {
        this.authenticationProvider = authenticationProvider;
        this.securableProvider = securableProvider;
        this.authorizationProvider = authorizationProvider;
    }

    /**
     * Nothing is remembered between calls.
     */
    public void check(Object securable) throws AuthorityException {
        Principal principal = authenticationProvider.currentPrincipal();
        Set<String> authority = securableProvider.requireOf(securable);
        boolean success = authorizationProvider.check(principal, authority);
        if(!success){
            throw new AuthorityException("access denied", principal, securable, authority);
        }
    }
}
