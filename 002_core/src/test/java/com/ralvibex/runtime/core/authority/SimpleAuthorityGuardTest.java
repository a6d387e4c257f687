/*
 * Checks that AnnotationSecurableProvider adds global authorities to a method's @Authority,
 * falling back to the class's, and that SimpleAuthorityGuard lets a principal through only when
 * the AuthorizationProvider approves, else throws AuthorityException naming the principal, method
 * and required set.
 */
package com.ralvibex.runtime.core.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SimpleAuthorityGuardTest {

    @Authority("account.read")
    public static class AccountService {
        public void view() {
        }

        @Authority({ "account.write", "account.audit" })
        public void update() {
        }
    }

    static class User implements Principal {
        final Set<String> granted;

        User(String... granted) {
            this.granted = new HashSet<>(Arrays.asList(granted));
        }

        public String getId() {
            return "u1";
        }

        public String getName() {
            return "user";
        }
    }

    /**
     * A fresh guard is built per call, and both authentication methods return the given user, so
     * the check always judges that user.
     */
    private SimpleAuthorityGuard guard(User user) {
        AuthenticationProvider authentication = new AuthenticationProvider() {
            public Principal auth(Object credentials) {
                return user;
            }

            public Principal currentPrincipal() {
                return user;
            }
        };
        // Grants only when the user holds every required name.
        AuthorizationProvider authorization = (principal, required) -> ((User) principal).granted.containsAll(required);
        return new SimpleAuthorityGuard(authentication, new AnnotationSecurableProvider(Collections.singletonList("login")),
                authorization);
    }

    @Test
    void methodAnnotationElseClassAnnotationPlusGlobal() throws Exception {
        AnnotationSecurableProvider provider = new AnnotationSecurableProvider(Collections.singletonList("login"));
        // view has no annotation of its own, so the class's account.read joins the global login.
        assertEquals(new HashSet<>(Arrays.asList("login", "account.read")),
                provider.requireOf(AccountService.class.getMethod("view")));
        // update's own annotation replaces the class's, so account.read is not in the set.
        assertEquals(new HashSet<>(Arrays.asList("login", "account.write", "account.audit")),
                provider.requireOf(AccountService.class.getMethod("update")));
    }

    @Test
    void grantedPassesAndDeniedThrowsWithDetails() throws Exception {
        Method update = AccountService.class.getMethod("update");
        User reader = new User("login", "account.read");
        // The reader holds login and account.read, exactly what view needs, so no exception is
        // thrown.
        guard(reader).check(AccountService.class.getMethod("view"));

        // The reader lacks account.write and account.audit, so update is denied.
        AuthorityException ex = assertThrows(AuthorityException.class, () -> guard(reader).check(update));
        assertSame(reader, ex.getPrincipal());
        assertSame(update, ex.getSecurable());
        assertEquals(new HashSet<>(Arrays.asList("login", "account.write", "account.audit")), ex.getRequireOfAuthority());
    }
}
