/*
 * Method annotation whose non-empty value names the configuration key in place of the method name,
 * and whose required flag decides whether a missing value throws.
 */
package com.ralvibex.runtime.core.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Config {

	String value() default "";

	boolean required() default true;

}
