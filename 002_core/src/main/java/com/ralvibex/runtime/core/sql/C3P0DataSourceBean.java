/*
 * Spring factory that wraps an injected DataSource in a c3p0 pool. Pool settings collect as string
 * entries in one Properties object, and getObject passes the target and those entries to
 * DataSources.pooledDataSource.
 */
package com.ralvibex.runtime.core.sql;

import com.mchange.v2.c3p0.DataSources;

import java.io.IOException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.FactoryBean;

public class C3P0DataSourceBean implements FactoryBean<DataSource> {
	private DataSource dataSource;
	/**
	 * Maps c3p0 setting names to string values. The typed setters write into it.
	 */
	private Properties properties;

	public C3P0DataSourceBean() {
		this.properties = new Properties();
	}

	public void setMinPoolSize(int value) {
		this.properties.put("minPoolSize", String.valueOf(value));
	}

	public void setMaxPoolSize(int value) {
		this.properties.put("maxPoolSize", String.valueOf(value));
	}

	public void setCheckoutTimeout(int value) {
		this.properties.put("checkoutTimeout", String.valueOf(value));
	}

	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	/**
	 * Replaces the whole map, so values set earlier through setMinPoolSize and the other setters
	 * are lost. Call it before those setters.
	 */
	public void setProperties(Properties properties) throws IOException {
		this.properties = properties;
	}

	@Override
	public DataSource getObject() throws Exception {
		// Each call builds a new pool. Because isSingleton returns true, Spring caches the first
		// result.
		return DataSources.pooledDataSource(dataSource, properties);
	}

	@Override
	public Class<?> getObjectType() {
		return DataSource.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
}
