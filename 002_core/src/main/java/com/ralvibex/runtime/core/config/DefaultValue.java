/*
 * Method annotation holding a default as text, which ConfigBindingServiceImpl parses by the
 * method's return type when the binding is built.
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
public @interface DefaultValue {

	String value();

}
