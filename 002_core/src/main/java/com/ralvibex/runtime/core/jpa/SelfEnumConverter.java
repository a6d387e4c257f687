/*
 * Maps an enum attribute to its constant name in a database column and back, and falls back to one
 * chosen constant when a stored name matches no constant.
 */
package com.ralvibex.runtime.core.jpa;

import com.ralvibex.runtime.EnumValueIfUnknown;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.List;

import javax.persistence.AttributeConverter;

public abstract class SelfEnumConverter<T extends Enum<T>> implements AttributeConverter<T, String> {
	private static List<String> NAMES = Arrays.asList("UNKNOWN", "NOT_DEFINED");
	private Class<T> enumType;
	private T unknown;

	public SelfEnumConverter() {
		// Reads the enum type from the subclass's generic superclass, so a concrete subclass must
		// extend this class directly with the enum as its type argument.
		ParameterizedType superType = (ParameterizedType) this.getClass().getGenericSuperclass();
		this.enumType = (Class<T>) superType.getActualTypeArguments()[0];
		if (this.enumType.isEnum() == false) {
			throw new IllegalStateException("EnumMeta.enumType必须设置为枚举类型");
		}

		String name = null;
		// A constant marked @EnumValueIfUnknown wins at once; otherwise the last UNKNOWN or
		// NOT_DEFINED met is used. With neither, name stays null and Enum.valueOf throws, so
		// construction fails.
		for (Field field : this.enumType.getFields()) {
			EnumValueIfUnknown annotation = field.getAnnotation(EnumValueIfUnknown.class);
			if (annotation != null) {
				name = field.getName();
				break;
			} else if (NAMES.contains(field.getName())) {
				name = field.getName();
			}
		}
		this.unknown = Enum.valueOf(this.enumType, name);
	}

	@Override
	public String convertToDatabaseColumn(T attribute) {
		return attribute == null ? null : attribute.name();
	}

	@Override
	public T convertToEntityAttribute(String dbData) {
		if (dbData == null) {
			return null;
		}
		try {
			return Enum.valueOf(enumType, dbData);
		} catch (IllegalArgumentException e) {
			return unknown;
		}
	}

}
