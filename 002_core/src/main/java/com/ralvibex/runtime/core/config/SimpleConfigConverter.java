package com.ralvibex.runtime.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts configured text to the bool and list types.
 */
public class SimpleConfigConverter {

	public static Boolean toBoolean(String value) {
		return Boolean.valueOf(value.trim());
	}

	/**
	 * Comma-separated items, each trimmed: "a, b" gives [a, b].
	 */
	public static List<String> toList(String value) {
		List<String> list = new ArrayList<String>();
		for (String item : value.split(",")) {
			list.add(item.trim());
		}
		return list;
	}

}
