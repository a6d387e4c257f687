/*
 * Opens JDBC connections from a named configuration file. On the first connection it loads the
 * file, creates the driver class the file names, and keeps both for later calls. It looks for the
 * file first in a directory given by a system property, or in a default directory, then under db/
 * and dbconf/ on the context class loader's classpath. getConnection() decrypts the stored
 * password with AES and a class key, adds the schema as currentSchema, and connects to the
 * configured jdbcUrl. Log writers and login timeouts cannot be set.
 */
package com.ralvibex.runtime.core.sql;

import com.ralvibex.runtime.BaseException;
import com.ralvibex.runtime.core.security.CryptoAlgorithm;
import com.ralvibex.runtime.core.security.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesDataSource implements DataSource {
	private static final Logger logger = LoggerFactory.getLogger(PropertiesDataSource.class);

	/**
	 * Key passed to CryptoUtils when it decrypts the password value read from the config.
	 */
	private static final String KEY = "REPLACE_WITH_KEY";

	/**
	 * Name of the system property that overrides the config directory.
	 */
	private static String SYSPROP_DBCONFIGPATH = "dbconfigpath";

	/**
	 * Base name of the config file. It must be set before the first connection, because loadConfig
	 * builds paths from it; for example, "orders" gives "<dir>/orders.properties".
	 */
	private String name;
	/**
	 * Volatile so that the unlocked null check in init sees a driver published by another thread.
	 */
	private volatile Driver driver;
	private Properties properties;

	public PropertiesDataSource() {

	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		throw new UnsupportedOperationException("getLogWriter");
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		throw new UnsupportedOperationException("setLogWriter");
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		throw new UnsupportedOperationException("setLoginTimeout");
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		// In JDBC terms, 0 means the system default or no timeout.
		return 0;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return java.util.logging.Logger.getLogger("global");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return (T) this;
		}
		throw new SQLException("DataSource of type [" + getClass().getName()
				+ "] cannot be unwrapped as [" + iface.getName() + "]");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Must run first, because it fills properties and driver, which are both null until then.
		init();
		// The loaded config is copied into a fresh Properties object, so a driver that lists the keys
		// sees user too. The password set below therefore never overwrites the stored encrypted
		// value, and every call decrypts the original again.
		Properties prop = new Properties();
		prop.putAll(properties);

		// 处理密码
		String password = prop.getProperty("password");
		password = CryptoUtils.decryptBase64(CryptoAlgorithm.AES, KEY, password);
		prop.setProperty("password", password);

		// The config must define schema. Otherwise getProperty returns null, and Properties
		// rejects a null value with a NullPointerException.
		prop.setProperty("currentSchema", properties.getProperty("schema"));

		// The URL is read from the loaded config, while the driver receives the decrypted copy.
		return driver.connect(properties.getProperty("jdbcUrl"), prop);
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		init();
		// The caller's credentials are used exactly as given, with no decryption and no
		// currentSchema. Both must be non-null, because Properties rejects null values.
		Properties prop = new Properties(properties);
		prop.setProperty("user", username);
		prop.setProperty("password", password);
		return driver.connect(properties.getProperty("jdbcUrl"), prop);
	}

	/**
	 * Tries the directory first, then db/<name>.properties, then dbconf/<name>.properties on the
	 * classpath. Every failure, including "not found", comes out as a BaseException with the
	 * message "load config fail".
	 */
	private Properties loadConfig() {
		InputStream in = null;

		try {
			// 根据系统属性定义加载配置文件
			String dbConfigPath = System.getProperty(SYSPROP_DBCONFIGPATH);
			if(dbConfigPath == null) {
				// Default directory, used when the system property is absent.
				dbConfigPath = "/apps/dbconfig/";
			}

			if (dbConfigPath != null) {
				// Adds a separator, so "/x/conf" and "/x/conf/" both give
				// "/x/conf/<name>.properties".
				if (!dbConfigPath.endsWith("/")) {
					dbConfigPath += "/";
				}

				File file = new File(dbConfigPath + name + ".properties");
				logger.info("try get datasource from dbconfigpath:" + file);
				try {
					in = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					// A missing file is only logged. The classpath search below then runs.
					logger.info("read datasource from {} fail: file not found.", file);
				}
			}

			if (in == null) {
				// 根据classpath相对下定义加载配置文件
				String classpath = "db/" + name + ".properties";
				logger.info("try get datasource from classpath:{}", classpath);
				ClassLoader loader = Thread.currentThread()
						.getContextClassLoader();
				URL url = loader.getResource(classpath);
				if (url == null) {
					logger.info("try get datasource from dbconf:" + name);
					classpath = "dbconf/" + name + ".properties";
					url = loader.getResource(classpath);
				}

				if (url != null) {
					in = url.openStream();
					logger.info("从" + url + "加载数据源");
				}
			}

			// None of the three locations had the file.
			if (in == null) {
				logger.error("can not read datasource config:" + name);

				throw new BaseException("can not find datasource config:"
						+ name);
			}

			Properties prop = new Properties();
			prop.load(in);
			return prop;
		} catch (Exception e) {
			logger.warn("初始化数据源失败:{}" + e);
			throw new BaseException("load config fail", e);
		} finally {
			// Runs on both success and failure. closeQuietly accepts the null left when nothing
			// was opened.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Double-checked locking: the first caller loads the config and the driver while holding the
	 * instance lock, and later callers see a non-null driver and skip both. properties is written
	 * before the volatile driver field, so a thread that reads a non-null driver also sees the
	 * loaded properties.
	 */
	private Driver init() {
		try {
			if (driver == null) {
				synchronized (this) {
					if (driver == null) {
						properties = loadConfig();
						// The config must name driverClass. newInstance needs a public no-argument
						// constructor.
						Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("driverClass"));
						driver = (Driver)clazz.newInstance();
					}
				}
			}
		}catch(Exception e) {
			logger.warn("初始化数据源失败:{}" + e);
			throw new BaseException("create driver fail", e);
		}
		return driver;
	}
}
