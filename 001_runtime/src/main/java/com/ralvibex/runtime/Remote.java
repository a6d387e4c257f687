/*
 * Runtime-visible type annotation holding an array of interface classes, which can be read by
 * reflection at run time.
 */
package com.ralvibex.runtime;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Remote {
    Class<?>[] interfaces();
}
