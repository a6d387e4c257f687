/*
 * Receives each timed call with its sequence id, milliseconds taken, thrown exception or null, and
 * result.
 */
package com.ralvibex.runtime.core.sql.aop.logger;

import com.ralvibex.runtime.core.sql.aop.JdbcContext;
import com.ralvibex.runtime.core.sql.aop.chain.Invocation;

public interface JdbcLogger {

	public void log(Invocation<JdbcContext> invocation, long id, long duration, Throwable ex, Object returns);
	
}
