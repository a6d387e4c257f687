/*
 * Exercises a DataSource built by ProxyDataSourceFactoryBean over an in-memory H2 database. Each
 * test makes a proxy with its own interceptor list through proxy, drives plain JDBC calls and
 * checks what the interceptors saw or did. Recording interceptors append "name:method" to a shared
 * list so the order of the chain can be compared. Other interceptors answer a call themselves,
 * read the SQL from JdbcContext, or log through AlarmJdbcLogger, whose output LogRecorder
 * captures.
 */
package com.ralvibex.runtime.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvibex.runtime.core.sql.aop.JdbcContext;
import com.ralvibex.runtime.core.sql.aop.ProxyDataSourceFactoryBean;
import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;
import com.ralvibex.runtime.core.sql.aop.logger.AlarmJdbcLogger;
import com.ralvibex.runtime.core.sql.aop.logger.JdbcLoggerInterceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class ProxyDataSourceTest {

    private static DataSource proxy(List<Interceptor<JdbcContext>> interceptors) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, and every test reuses the same name.
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:proxy;DB_CLOSE_DELAY=-1");
        ProxyDataSourceFactoryBean factory = new ProxyDataSourceFactoryBean();
        factory.setDataSource(h2);
        factory.setInterceptor(interceptors);
        // afterPropertiesSet is called by hand, as a Spring container would, after the data source
        // and interceptors are set and before getObject builds the proxy.
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    private static Interceptor<JdbcContext> recording(String name, List<String> calls) {
        // Records and then proceeds, so the next interceptor still runs; with a and b,
        // getConnection records "a:getConnection" then "b:getConnection".
        return invocation -> {
            calls.add(name + ":" + invocation.getMethod().getName());
            return invocation.proceed();
        };
    }

    @Test
    void everyCallPassesInterceptorsInOrder() throws Exception {
        List<String> calls = new ArrayList<>();
        DataSource dataSource = proxy(Arrays.asList(recording("a", calls), recording("b", calls)));
        try (Connection connection = dataSource.getConnection()) {
            PreparedStatement statement = connection.prepareStatement("select ?");
            statement.setInt(1, 5);
            ResultSet rs = statement.executeQuery();
            rs.next();
            assertEquals(5, rs.getInt(1));
        }
        // Calls on the connection, the statement and the result set all pass a then b. Only the
        // connection is closed, by try-with-resources, so close appears once.
        assertEquals(Arrays.asList("a:getConnection", "b:getConnection", "a:prepareStatement", "b:prepareStatement",
                "a:setInt", "b:setInt", "a:executeQuery", "b:executeQuery", "a:next", "b:next", "a:getInt", "b:getInt",
                "a:close", "b:close"), calls);
    }

    @Test
    void interceptorWithoutProceedSkipsTheRest() throws Exception {
        List<String> calls = new ArrayList<>();
        // Returns its own value for getSchema without calling proceed, so b never sees that call;
        // every other call goes on down the chain.
        Interceptor<JdbcContext> answer = invocation -> "getSchema".equals(invocation.getMethod().getName())
                ? "ANSWERED" : invocation.proceed();
        try (Connection connection = proxy(Arrays.asList(answer, recording("b", calls))).getConnection()) {
            assertEquals("ANSWERED", connection.getSchema());
        }
        assertFalse(calls.contains("b:getSchema"));
    }

    @Test
    void interceptorsSeeTheSqlOfAPlainQuery() throws Exception {
        List<String> sqls = new ArrayList<>();
        // The SQL is read from the context for a plain Statement, whose SQL arrives as the
        // executeQuery argument rather than at prepare time.
        Interceptor<JdbcContext> recordSql = invocation -> {
            if ("executeQuery".equals(invocation.getMethod().getName())) {
                sqls.add(invocation.getContext().getSql());
            }
            return invocation.proceed();
        };
        try (Connection connection = proxy(Arrays.asList(recordSql)).getConnection()) {
            connection.createStatement().executeQuery("select 2");
        }
        assertEquals(Arrays.asList("select 2"), sqls);
    }

    @Test
    void driverExceptionReachesCaller() throws Exception {
        // A null list means no interceptors; the driver's SQLException reaches the caller as an
        // SQLException.
        try (Connection connection = proxy(null).getConnection()) {
            assertThrows(SQLException.class, () -> connection.createStatement().execute("select nothing from nowhere"));
        }
    }

    @Test
    void alarmLoggerLogsSlowSqlAndLongConnections() throws Exception {
        AlarmJdbcLogger alarm = new AlarmJdbcLogger();
        // Zero limits make every measured statement and the connection count as too slow; the
        // sleep below keeps the connection open at least 5 ms.
        alarm.setExecuteMaxDuration(0);
        alarm.setConnectionOpenMaxDuration(0);
        JdbcLoggerInterceptor interceptor = new JdbcLoggerInterceptor();
        // The second logger always throws; the assertions expect the statements to run and the
        // alarm logger's messages to appear regardless.
        interceptor.setLoggers(Arrays.asList(alarm, (invocation, id, duration, ex, returns) -> {
            throw new IllegalStateException("broken logger");
        }));
        LogRecorder log = new LogRecorder(AlarmJdbcLogger.class);

        try (Connection connection = proxy(Arrays.asList(interceptor)).getConnection()) {
            PreparedStatement statement = connection.prepareStatement("select 1");
            assertTrue(statement.execute());
            connection.createStatement().executeUpdate("create table if not exists alarm(id int)");
            // A statement that fails in the driver is still expected in the alarm log with its
            // SQL.
            assertThrows(SQLException.class, () -> connection.createStatement().execute("select nothing from nowhere"));
            Thread.sleep(5);
        }
        List<String> messages = log.messages();
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("sql alarm") && m.endsWith("sql = select 1")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("sql = create table if not exists alarm(id int)")));
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("sql = select nothing from nowhere")));
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("connection alarm")));
    }
}
