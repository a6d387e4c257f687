/*
 * Shared helpers for the REST layer. They name the custom headers, build a Gson whose Date
 * handling accepts epoch milliseconds or two text patterns, join paths with exactly one slash, and
 * turn Java names into dash-separated lower case.
 */
package com.ralvibex.runtime.core.remoting.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class RestUtils {

	public static final String X_REST_AUTH_ID = "X-Rest-Auth-ID";
	public static final String X_REST_SIGN = "X-Rest-Sign";
	public static final String X_REST_TRACER = "X-Rest-Tracer";

	/**
	 * Writes a Date as epoch milliseconds. Reading tries a number first, then "yyyy-MM-dd
	 * HH:mm:ss", then "yyyy-MM-dd", both patterns in the default time zone, and throws
	 * RestException if none fits.
	 */
	private static class DateTypeAdapter implements JsonSerializer<Date>,
			JsonDeserializer<Date> {
		public JsonElement serialize(Date src, Type typeOfSrc,
				JsonSerializationContext context) {
			return new JsonPrimitive(src.getTime());
		}

		public Date deserialize(JsonElement json, Type type,
				JsonDeserializationContext cxt) {

			// A numeric string such as "1500" also succeeds here, because getAsLong parses string
			// primitives.
			try {
				return new Date(json.getAsLong());
			} catch (Exception e) {

				try {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.parse(json.getAsString());
				} catch (ParseException e1) {
					try {
						return new SimpleDateFormat("yyyy-MM-dd").parse(json
								.getAsString());
					} catch (ParseException e2) {
						throw new RestException("无法转换为Date类型");
					}

				}

			}
		}
	}

	/**
	 * For "getUserName", the first letter is capitalised to "GetUserName". The regex then gives
	 * "Get-User-Name-", lower-casing gives "get-user-name-", and the last step returns
	 * "get-user-name".
	 */
	public static String javaNameToRest(String s) {
		if (s.isEmpty())
			return "";
		s = s.substring(0, 1).toUpperCase() + s.substring(1);
		String r = s.replaceAll("([A-Z][^A-Z]+)", "$1-");
		if (r.isEmpty()) {
			return "";
		}
		// Only a trailing dash is dropped; a name ending in capitals, such as an acronym, has none.
		r = r.toLowerCase();
		return r.endsWith("-") ? r.substring(0, r.length() - 1) : r;
	}

	/**
	 * Joins with exactly one slash: "a/" plus "/b" and "a" plus "b" both give "a/b". Duplicate
	 * slashes inside root or sub are kept.
	 */
	public static String pathAppend(String root, String sub) {
		if (root.endsWith("/")) {
			if (sub.startsWith("/")) {
				return root + sub.substring(1);
			}
			return root + sub;
		}
		if (sub.startsWith("/"))
			return root + sub;
		return root + "/" + sub;
	}

	/**
	 * Each call builds a new Gson that carries the Date adapter.
	 */
	public static Gson buildGson() {
		GsonBuilder builder = new GsonBuilder();

		builder.registerTypeAdapter(Date.class, new DateTypeAdapter());

		return builder.create();
	}

	public static void main(String[] args) {
		Gson g = new Gson();
		Object a = g.fromJson("[1,2,3]", Object.class);
		System.out.println(a);
	}
}
