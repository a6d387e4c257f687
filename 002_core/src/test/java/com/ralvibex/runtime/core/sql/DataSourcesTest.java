/*
 * Checks that PropertiesDataSource finds its settings by name and decrypts the stored password
 * before connecting. In the first test, only pathdb is written to the directory named by the
 * dbconfigpath system property; classdb and confdb are expected to connect without a file there.
 * It also checks that failures surface per call and are retried on the next call.
 * C3P0DataSourceBean is checked to wrap a plain DataSource in a c3p0 pool with the given sizes and
 * timeout.
 */
package com.ralvibex.runtime.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mchange.v2.c3p0.PoolBackedDataSource;
import com.mchange.v2.c3p0.WrapperConnectionPoolDataSource;
import com.ralvibex.runtime.BaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSourcesTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the user created once survives across connections.
     */
    private static final String URL = "jdbc:h2:mem:pds;DB_CLOSE_DELAY=-1";

    @TempDir
    File dir;

    @BeforeAll
    static void createUser() throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "sa", "")) {
            // IF NOT EXISTS makes the setup harmless if the database already holds the user.
            connection.createStatement().execute("CREATE USER IF NOT EXISTS APP PASSWORD 'secret' ADMIN");
        }
    }

    @AfterEach
    void clearPath() {
        // Clears the path so one test's directory cannot leak into another test.
        System.clearProperty("dbconfigpath");
    }

    private static String currentUser(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // CURRENT_USER shows which credentials the data source actually used.
            ResultSet rs = connection.createStatement().executeQuery("select CURRENT_USER");
            rs.next();
            return rs.getString(1);
        }
    }

    private static PropertiesDataSource named(String name) {
        PropertiesDataSource dataSource = new PropertiesDataSource();
        dataSource.setName(name);
        return dataSource;
    }

    /**
     * Writes name.properties into the temp directory, with the password AES-encrypted and
     * Base64-encoded the way the data source expects to decrypt it. Each call overwrites any
     * earlier file of that name.
     */
    private void writeConfig(String name, String driverClass, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8), "AES"));
        Properties config = new Properties();
        config.setProperty("driverClass", driverClass);
        config.setProperty("jdbcUrl", URL);
        config.setProperty("user", "APP");
        config.setProperty("password", Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        config.setProperty("schema", "PUBLIC");
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".properties"))) {
            config.store(out, null);
        }
    }

    @Test
    void namedDataSourceConnectsWithDecryptedPassword() throws Exception {
        System.setProperty("dbconfigpath", dir.getPath());
        writeConfig("pathdb", "org.h2.Driver", "secret");
        assertEquals("APP", currentUser(named("pathdb")));
        assertEquals("APP", currentUser(named("classdb")));
        assertEquals("APP", currentUser(named("confdb")));
        // Explicit credentials override those in the config, so the session user is SA, not APP.
        try (Connection connection = named("pathdb").getConnection("SA", "")) {
            assertEquals("SA", connection.getMetaData().getUserName());
        }
    }

    @Test
    void missingConfigOrDriverFailsAndNextCallRetries() throws Exception {
        System.setProperty("dbconfigpath", dir.getPath());
        PropertiesDataSource late = named("late");
        // With no file, the call fails with BaseException whose cause carries the load message.
        BaseException missing = assertThrows(BaseException.class, late::getConnection);
        assertEquals("load config fail", missing.getCause().getMessage());

        writeConfig("late", "no.such.Driver", "secret");
        // The file now exists but names an unknown driver class. Failing again shows the earlier
        // failure was not cached.
        assertThrows(BaseException.class, late::getConnection);

        writeConfig("late", "org.h2.Driver", "secret");
        // Once the config is correct, the same instance connects, so it rereads its config on each
        // failed attempt.
        assertEquals("APP", currentUser(late));

        writeConfig("wrong", "org.h2.Driver", "not-the-password");
        // The password decrypts, but the database rejects it, which surfaces as a plain
        // SQLException rather than BaseException.
        assertThrows(SQLException.class, named("wrong")::getConnection);
    }

    @Test
    void c3p0PoolWrapsDataSource() throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        // No close delay is set. The pool keeps at least two connections open, which keeps this
        // database alive.
        h2.setURL("jdbc:h2:mem:pool");
        h2.setUser("sa");
        C3P0DataSourceBean bean = new C3P0DataSourceBean();
        bean.setDataSource(h2);
        bean.setMinPoolSize(2);
        bean.setMaxPoolSize(4);
        bean.setCheckoutTimeout(3000);
        // getObject returns the pool. The size and timeout settings are expected on its inner
        // WrapperConnectionPoolDataSource.
        PoolBackedDataSource pool = (PoolBackedDataSource) bean.getObject();
        try {
            WrapperConnectionPoolDataSource config = (WrapperConnectionPoolDataSource) pool.getConnectionPoolDataSource();
            assertEquals(2, config.getMinPoolSize());
            assertEquals(4, config.getMaxPoolSize());
            assertEquals(3000, config.getCheckoutTimeout());
            // H2 stores the user name in upper case, so "sa" comes back as SA.
            assertEquals("SA", currentUser(pool));
        } finally {
            // Closing the pool releases its connections.
            pool.close();
        }
    }
}
