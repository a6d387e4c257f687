/*
 * A MethodInvocation that also carries a typed context object for interceptors.
 */
package com.ralvibex.runtime.core.sql.aop.chain;

import org.aopalliance.intercept.MethodInvocation;

public interface Invocation<T> extends MethodInvocation {
	
	public T getContext();
	
}
