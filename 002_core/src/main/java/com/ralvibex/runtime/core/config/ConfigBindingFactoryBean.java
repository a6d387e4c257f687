/*
 * Spring factory bean that exposes a configuration proxy for the interface set in clazz, built by
 * ConfigBindingService from that interface's Domain annotation. Both setters must run before
 * getObject, and the bean is reported as a singleton.
 */
package com.ralvibex.runtime.core.config;

import org.springframework.beans.factory.FactoryBean;

public class ConfigBindingFactoryBean<T> implements FactoryBean<T> {

	private Class<T> clazz;

	private ConfigBindingService configBindingService;

	public void setClazz(Class<T> clazz) {
		this.clazz = clazz;
	}

	public void setConfigBindingService(
			ConfigBindingService configBindingService) {
		this.configBindingService = configBindingService;
	}

	@Override
	public T getObject() throws Exception {
		return configBindingService.createBinding(clazz);
	}

	@Override
	public Class<?> getObjectType() {
		return clazz;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
