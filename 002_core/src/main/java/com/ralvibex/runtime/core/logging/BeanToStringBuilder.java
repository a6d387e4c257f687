/*
 * Builds a reflective toString of an object that leaves out any field annotated @Logger(skip =
 * true); every other field follows the base builder's rules.
 */
package com.ralvibex.runtime.core.logging;

import java.lang.reflect.Field;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class BeanToStringBuilder extends ReflectionToStringBuilder {

	public BeanToStringBuilder(Object object) {
		super(object);
	}

	@Override
	protected boolean accept(Field field) {
		Logger logger = field.getAnnotation(Logger.class);
		if (logger != null && logger.skip()) {
			return false;
		}
		return super.accept(field);
	}
}
