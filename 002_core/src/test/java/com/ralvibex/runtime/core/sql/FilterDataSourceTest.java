/*
 * Wraps an H2 data source in FilterDataSource with a single JdbcListenerInterceptor, which turns
 * JDBC calls into listener callbacks. Recorder writes each callback into a shared list and also
 * checks that an attribute set when the connection opens is still there at execute and close time.
 * The tests cover the event order for prepared and plain statements and for a failing statement.
 * They also check that JdbcListeners.multiple calls its listeners in the order given for each
 * event. The last test checks that JdbcLoggerListener logs when every threshold is set to -1.
 */
package com.ralvibex.runtime.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;
import com.ralvibex.runtime.core.sql.filter.FilterDataSource;
import com.ralvibex.runtime.core.sql.filter.JdbcInvocation;
import com.ralvibex.runtime.core.sql.filter.JdbcListener;
import com.ralvibex.runtime.core.sql.filter.JdbcListenerEvent;
import com.ralvibex.runtime.core.sql.filter.JdbcListenerInterceptor;
import com.ralvibex.runtime.core.sql.filter.JdbcListeners;
import com.ralvibex.runtime.core.sql.support.JdbcLoggerListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class FilterDataSourceTest {

    /**
     * The name prefix lets several recorders share one list while staying distinguishable.
     */
    static class Recorder implements JdbcListener {
        final String name;
        final List<String> events;

        Recorder(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        private void add(String event, JdbcListenerEvent e) {
            // Entry format is "name:event", plus the SQL when present and " failed" when the event
            // carries an exception.
            events.add(name + ":" + event + (e.getSql() == null ? "" : " " + e.getSql())
                    + (e.getException() == null ? "" : " failed"));
        }

        public void beforeConnectionOpen(JdbcListenerEvent event) {
            // Set at open and read back at execute and close, which proves attributes stay with
            // the connection across events.
            event.setAttribute("opened", "yes");
            add("beforeOpen", event);
        }

        public void connectionOpen(JdbcListenerEvent event) {
            assertNotNull(event.getConnection());
            add("open", event);
        }

        public void beforeConnectionClose(JdbcListenerEvent event) {
            assertNotNull(event.getConnection());
            add("beforeClose", event);
        }

        public void connectionClose(JdbcListenerEvent event) {
            assertEquals("yes", event.getAttribute("opened"));
            add("close", event);
        }

        public void beforeExecute(JdbcListenerEvent event) {
            assertEquals("yes", event.getAttribute("opened"));
            assertNotNull(event.getStatement());
            add("beforeExecute", event);
        }

        public void execute(JdbcListenerEvent event) {
            add("execute", event);
        }
    }

    private static DataSource filtered(JdbcListener listener) {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:filter;DB_CLOSE_DELAY=-1");
        List<Interceptor<JdbcInvocation>> interceptors = Collections.singletonList(new JdbcListenerInterceptor(listener));
        return new FilterDataSource(h2, interceptors);
    }

    @Test
    void listenerSeesConnectionAndStatementEvents() throws Exception {
        List<String> events = new ArrayList<>();
        try (Connection connection = filtered(new Recorder("r", events)).getConnection()) {
            PreparedStatement prepared = connection.prepareStatement("select 1");
            prepared.executeQuery();
            Statement statement = connection.createStatement();
            // Calling getConnection on a statement must not add an event; the expected list has
            // none between the executes.
            statement.getConnection();
            statement.executeUpdate("create table if not exists listened(id int)");
            // A failing statement still fires both execute events, the second marked failed, and
            // the SQLException still reaches the caller.
            assertThrows(SQLException.class, () -> statement.execute("select nothing from nowhere"));
        }
        // prepareStatement itself fires nothing; only execution does, and both before and after
        // events carry the SQL.
        assertEquals(Arrays.asList("r:beforeOpen", "r:open", "r:beforeExecute select 1", "r:execute select 1",
                "r:beforeExecute create table if not exists listened(id int)",
                "r:execute create table if not exists listened(id int)", "r:beforeExecute select nothing from nowhere",
                "r:execute select nothing from nowhere failed", "r:beforeClose", "r:close"), events);
    }

    @Test
    void multipleListenersAreCalledInOrder() throws Exception {
        List<String> events = new ArrayList<>();
        // For each event, every listener runs in the order given before the next event starts:
        // both beforeOpen calls, then both open calls, and so on.
        filtered(JdbcListeners.multiple(new Recorder("a", events), new Recorder("b", events))).getConnection().close();
        assertEquals(Arrays.asList("a:beforeOpen", "b:beforeOpen", "a:open", "b:open", "a:beforeClose", "b:beforeClose",
                "a:close", "b:close"), events);
    }

    @Test
    void loggerListenerLogsOverThresholds() throws Exception {
        JdbcLoggerListener listener = new JdbcLoggerListener();
        // With every threshold at -1, any open, use or execute counts as over the limit and is
        // logged.
        listener.setOpenTimeout(-1);
        listener.setUsedTimeout(-1);
        listener.setExecuteTimeout(-1);
        // Collects messages logged under the listener's class so they can be counted.
        LogRecorder log = new LogRecorder(JdbcLoggerListener.class);
        try (Connection connection = filtered(listener).getConnection()) {
            connection.createStatement().executeQuery("select 2");
        }
        List<String> messages = log.messages();
        // Three messages are expected, with the statement's SQL on its own line in the second.
        assertEquals(3, messages.size(), messages.toString());
        assertTrue(messages.get(1).contains("\nsql = select 2\n"));
    }
}
