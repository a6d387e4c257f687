/*
 * Runtime-visible annotation for types or methods that holds an algorithm name string, which
 * defaults to the HmacSHA1 Mac algorithm.
 */
package com.ralvibex.runtime;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Signature {
    String value() default "HmacSHA1";
}
