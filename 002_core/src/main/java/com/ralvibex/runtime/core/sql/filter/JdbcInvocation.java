/*
 * Holds the target object, reflected method, arguments and JdbcContext of one intercepted JDBC
 * call. FilterDataSource passes it as the chain context, and its default interceptor invokes the
 * method on the target with these arguments.
 */
package com.ralvibex.runtime.core.sql.filter;

import java.lang.reflect.Method;

public class JdbcInvocation {
    
    private Object thisObject;

	private Method method;

	private Object[] arguments;

	private JdbcContext context;
    
    public JdbcInvocation(Object thisObject, Method method, Object[] arguments, JdbcContext context) {
        this.thisObject = thisObject;
        this.method = method;
        this.arguments = arguments;
        this.context = context;
    }

	public Object getThisObject() {
		return thisObject;
	}

	public Method getMethod() {
		return method;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public JdbcContext getContext() {
		return context;
	}
}
