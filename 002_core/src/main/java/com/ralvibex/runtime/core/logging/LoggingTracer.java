package com.ralvibex.runtime.core.logging;

import com.ralvibex.runtime.util.etc.SimpleUtils;

/**
 * The trace id of the current thread; REST calls carry it in the X-Rest-Tracer header.
 */
public class LoggingTracer {

	private static final ThreadLocal<String> TRACER = new ThreadLocal<String>();

	public static String get() {
		return TRACER.get();
	}

	public static void set(String tracer) {
		TRACER.set(tracer);
	}

	/**
	 * Sets a new random trace id and returns it.
	 */
	public static String start() {
		String tracer = SimpleUtils.uuid();
		TRACER.set(tracer);
		return tracer;
	}

	public static void remove() {
		TRACER.remove();
	}
}
