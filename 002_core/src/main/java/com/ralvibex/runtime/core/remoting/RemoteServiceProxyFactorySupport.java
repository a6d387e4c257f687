/*
 * Spring factory bean that exposes a JDK dynamic proxy of the service interface. Every call on the
 * proxy asks the subclass for a target through getRemoteProxy and invokes the same method on it
 * reflectively.
 */
package com.ralvibex.runtime.core.remoting;

import com.ralvibex.runtime.core.remoting.spi.SignatureProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;

public abstract class RemoteServiceProxyFactorySupport<T> implements FactoryBean<Object> {

	protected Class<T> serviceInterface;

	protected SignatureProvider remoteSignatureProvider;

	public void setServiceInterface(Class<T> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setRemoteSignatureProvider(SignatureProvider remoteSignatureProvider) {
		this.remoteSignatureProvider = remoteSignatureProvider;
	}

	@Override
	public Class<? extends Object> getObjectType() {
		return this.serviceInterface;
	}

	@Override
	public boolean isSingleton() {
		// The proxy itself is shared, but the target is fetched again on every method call.
		return true;
	}

	@Override
	public Object getObject() throws Exception {
		ServiceProxy handler = new ServiceProxy();
		// serviceInterface must be an interface, as Proxy requires, and it is resolved through the
		// current thread's context class loader.
		Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] { this.serviceInterface }, handler);
		return proxy;
	}

	protected abstract T getRemoteProxy();

	class ServiceProxy implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				Object remoteService = getRemoteProxy();
				return method.invoke(remoteService, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper, so callers get the exception the target threw
				// rather than InvocationTargetException.
				throw e.getTargetException();
			}
		}

	}
}
