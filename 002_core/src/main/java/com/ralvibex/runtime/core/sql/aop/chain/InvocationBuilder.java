/*
 * Collects interceptors and call data fluently, then links them into DefaultInvocation nodes in
 * the order they were added. Callers start the chain by calling proceed() on the node that build()
 * returns.
 */
package com.ralvibex.runtime.core.sql.aop.chain;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

public class InvocationBuilder<T> {
	
	public static <T> InvocationBuilder<T> create() {
		return new InvocationBuilder<T>();
	}
	
	private ArrayList<Interceptor<T>> list = new ArrayList<>();
	
	private T context;
	
	private Method method;
	
	private Object[] arguments;
	
	private Object thisObject;
	
	public InvocationBuilder<T> add(Interceptor<T> chain) {
		list.add(chain);
		return this;
	}
	
	public InvocationBuilder<T> addAll(Collection<Interceptor<T>> chains) {
		list.addAll(chains);
		return this;
	}
	
	public InvocationBuilder<T> context(T context) {
		this.context = context;
		return this;
	}
	
	public InvocationBuilder<T> method(Method method, Object[] arguments) {
		this.method = method;
		this.arguments = arguments;
		return this;
	}
	
	public InvocationBuilder<T> thisObject(Object thisObject) {
		this.thisObject = thisObject;
		return this;
	}
	
	public Invocation<T> build() {
		
		DefaultInvocation<T> head = null;
		// Built from the back so each node already knows its successor: for [A, B] it makes nB
		// with next null, then nA with next nB.
		for(int i = list.size()-1;i >= 0;i--) {
			Interceptor<T> invocation = list.get(i);
			head = new DefaultInvocation<>(head, invocation, context, method, arguments, thisObject);
		}
		// Extra head with no interceptor or data, so head.proceed() calls A.invoke(nA). With an
		// empty list its next is null, and proceed() throws.
		head = new DefaultInvocation<>(head, null, null, null, null, null);
		return head;
	}
}
