/*
 * Spring factory bean that exposes, as a singleton, the Gson built by RestUtils.buildGson once
 * properties are set. getObject returns null if it is called before afterPropertiesSet.
 */
package com.ralvibex.runtime.core.remoting.rest;

import com.google.gson.Gson;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class RestGsonFactoryBean implements FactoryBean<Gson>,
		InitializingBean {

	private Gson gson;

	public Gson getObject() throws Exception {
		return this.gson;
	}

	public Class<?> getObjectType() {
		return Gson.class;
	}

	public boolean isSingleton() {
		return true;
	}

	public void afterPropertiesSet() throws Exception {
		this.gson = RestUtils.buildGson();
	}
}
