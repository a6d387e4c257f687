/*
 * Spring factory bean that builds one ProxyDataSource from the injected target and interceptor
 * list once its properties are set. getObject returns that same instance.
 */
package com.ralvibex.runtime.core.sql.aop;

import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class ProxyDataSourceFactoryBean implements FactoryBean<DataSource>, InitializingBean {
	private List<Interceptor<JdbcContext>> interceptor;
	private DataSource dataSource;
	private ProxyDataSource proxyDataSource;

	public void setInterceptor(List<Interceptor<JdbcContext>> interceptor) {
		this.interceptor = interceptor;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public DataSource getObject() throws Exception {
		// Null until afterPropertiesSet has run.
		return proxyDataSource;
	}

	@Override
	public Class<?> getObjectType() {
		return DataSource.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A null interceptor list is accepted, and ProxyDataSource treats it as empty.
		this.proxyDataSource = new ProxyDataSource(dataSource, interceptor);
	}
}
