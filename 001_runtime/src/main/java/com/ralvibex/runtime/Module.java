/*
 * Runtime-visible type annotation holding a module code, which ModuleErrorCode reads from an enum
 * class to prefix its error codes.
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
public @interface Module {
    String moduleCode();
}
