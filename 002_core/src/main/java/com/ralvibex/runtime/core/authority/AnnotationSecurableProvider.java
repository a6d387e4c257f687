/*
 * Resolves which authorities a reflective element such as a method requires, from its @Authority
 * annotation or, failing that, from its declaring class. A global set is added to every result.
 * Results are cached per element under a synchronized method, so each element is inspected once.
 */
package com.ralvibex.runtime.core.authority;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotationSecurableProvider implements SecurableProvider {

    private HashMap<AccessibleObject, Set<String>> cache = new HashMap<>();
    private Set<String> globalRequired;

    /**
     * Every result will include these names; a null list throws when the HashSet is built.
     */
    public AnnotationSecurableProvider(List<String> globalRequired) {
        this.globalRequired = new HashSet<>(globalRequired);
    }

    public AnnotationSecurableProvider() {
    }

    @Override
    public synchronized Set<String> requireOf(Object securable) {
        // Any securable that is not an AccessibleObject fails here with ClassCastException.
        AccessibleObject accessible = (AccessibleObject) securable;
        Set<String> result = cache.get(accessible);
        if(result == null){
            result = new HashSet<>();
            if(globalRequired != null){
                result.addAll(globalRequired);
            }
            Authority authority = findAuthority(accessible);
            // The class annotation is used only when the member has none, so a member annotation
            // replaces the class one instead of merging. For example, with global {"login"}, a
            // method marked {"admin"} gives {"login","admin"}. An unannotated method in a class
            // marked {"user"} gives {"login","user"}.
            if(authority == null && securable instanceof Member){
                Member member = (Member) securable;
                authority = findAuthority(member.getDeclaringClass());
            }

            if(authority != null){
                result.addAll(Arrays.asList(authority.value()));
            }
            // Cached sets are shared between callers, so they are made read-only.
            result = Collections.unmodifiableSet(result);
            cache.put(accessible, result);
        }
        return result;
    }

    private Authority findAuthority(AnnotatedElement element){
        Authority authority = element.getAnnotation(Authority.class);
        if(authority == null || authority.value() == null){
            return null;
        }
        return authority;
    }

    public static void main(String[] args) {
        Set<String> result = Collections.emptySet();
        result.add("qq");
    }
}
