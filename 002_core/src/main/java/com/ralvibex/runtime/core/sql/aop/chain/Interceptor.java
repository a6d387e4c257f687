/*
 * A chain step; calling invocation.proceed() continues to the next step.
 */
package com.ralvibex.runtime.core.sql.aop.chain;

public interface Interceptor<T>  {
	
	public Object invoke(Invocation<T> invocation) throws Throwable;
	
}
