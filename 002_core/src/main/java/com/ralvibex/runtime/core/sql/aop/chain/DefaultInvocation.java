/*
 * One node of a linked interceptor chain. Each node holds its interceptor, the shared call data
 * and the next node. proceed() passes the next node to that node's interceptor, which moves the
 * call on by calling proceed() on the node it was given.
 */
package com.ralvibex.runtime.core.sql.aop.chain;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

public class DefaultInvocation<T> implements Invocation<T> {
	
	private DefaultInvocation<T> next;
	
	private Interceptor<T> interceptor;
	
	private T context;
	
	private Method method;
	
	private Object[] arguments;
	
	private Object thisObject;
	
	public DefaultInvocation(DefaultInvocation<T> next, Interceptor<T> interceptor, T context, Method method, Object[] arguments, Object thisObject) {
		this.next = next;
		this.interceptor = interceptor;
		this.context = context;
		this.method = method;
		this.arguments = arguments;
		this.thisObject = thisObject;
	}
	
	@Override
	public Object proceed() throws Throwable {
		if(next == null) {
			// Reached when the last interceptor calls proceed(), or when a chain with no
			// interceptors is started.
			throw new IllegalStateException("已到达调用链尾部");
		}
		return next.interceptor.invoke(next);
	}

	@Override
	public T getContext() {
		return context;
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public Object[] getArguments() {
		return arguments;
	}
	
	@Override
	public Object getThis() {
		return thisObject;
	}
	
	@Override
	public AccessibleObject getStaticPart() {
		return null;
	}
}
