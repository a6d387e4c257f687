/*
 * Type annotation naming the configuration domain that createBinding(Class) uses for every method
 * of the interface.
 */
package com.ralvibex.runtime.core.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Domain {

	String value();

}
