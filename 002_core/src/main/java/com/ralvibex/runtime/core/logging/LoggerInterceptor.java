/*
 * Method interceptor that runs the intercepted call and logs its class-qualified method name, its
 * arguments and any non-null result at info level. It then returns the result or rethrows the
 * exact throwable it caught.
 */
package com.ralvibex.runtime.core.logging;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class LoggerInterceptor implements MethodInterceptor {
	private static org.slf4j.Logger logger = LoggerFactory.getLogger(LoggerInterceptor.class);

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Object result = null;
		Throwable ex = null;
		// The throwable is held rather than thrown at once so that both successful and failed
		// calls are logged; it is logged with the message and then rethrown unchanged.
		try {
			result = invocation.proceed();
		} catch (Throwable e) {
			ex = e;
		}
		this.logDetail("invoke method => ", invocation, result, ex);

		if (ex != null) {
			throw ex;
		}

		return result;
	}

	private void logDetail(String msg, MethodInvocation invocation, Object result, Throwable ex) {
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		// Method
		sb.append("method=" + this.methodName(invocation.getMethod()));
		// Arguments
		sb.append(", arguments=" + this.formatArrays(invocation.getArguments()));
		// Result
		if (result != null) {
			// Only reached for a non-null result, so void methods and null returns log alike.
			sb.append(", result=" + String.valueOf(result));
		}

		if (ex != null) {
			logger.info(sb.toString(), ex);
		} else {
			logger.info(sb.toString());
		}
	}

	/**
	 * Renders each argument with String.valueOf, so a null shows as "null"; arguments (1, null)
	 * give [1,null].
	 */
	private String formatArrays(Object[] array) {
		List<String> list = new ArrayList<String>();
		for (Object obj : array) {
			list.add(String.valueOf(obj));
		}
		return "[" + StringUtils.join(list, ",") + "]";
	}

	private String methodName(Method method) {
		String className = method.getDeclaringClass().getName();
		return className + "." + method.getName();
	}

}
