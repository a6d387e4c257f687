/*
 * Pairs a pass or fail outcome with the authority set the check required, so a caller can report
 * what was demanded.
 */
package com.ralvibex.runtime.core.authority;

import java.util.Set;

public class AuthorizationResult {

    private boolean success;

    private Set<String> requireOfAuthority;

    public AuthorizationResult(boolean success, Set<String> requireOfAuthority) {
        this.success = success;
        this.requireOfAuthority = requireOfAuthority;
    }

    public boolean isSuccess() {
        return success;
    }

    public Set<String> getRequireOfAuthority() {
        return requireOfAuthority;
    }
}
