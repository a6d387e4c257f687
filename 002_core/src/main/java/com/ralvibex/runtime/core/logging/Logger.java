/*
 * Runtime-visible marker for methods, fields and types; on a field, skip = true makes
 * BeanToStringBuilder leave that field out.
 */
package com.ralvibex.runtime.core.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Logger {

	boolean skip() default false;

}
