/*
 * An interceptor over JdbcContext that can also receive an Invocation chain through init.
 */
package com.ralvibex.runtime.core.sql.aop;

import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;
import com.ralvibex.runtime.core.sql.aop.chain.Invocation;

public interface JdbcInvocation extends Interceptor<JdbcContext> {
	public void init(Invocation<JdbcContext> chain);
}
