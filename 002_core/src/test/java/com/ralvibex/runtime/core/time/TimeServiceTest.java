/*
 * Checks the timestamp providers against the real clock with a 5 s tolerance. It covers the system
 * provider through DefaultTimeService, MockTimestampProvider's travel, stop, stopAt and recovery,
 * and the DB2 and Oracle providers against H2 running in the matching compatibility mode.
 */
package com.ralvibex.runtime.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvibex.runtime.BaseException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class TimeServiceTest {

    private static void assertNow(long time) {
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 5000, "far from now: " + time);
    }

    @Test
    void defaultServiceAnswersFromSystemClock() {
        DefaultTimeService service = new DefaultTimeService();
        service.setTimestampProvider(new SystemTimestampProvider());
        assertNow(service.currentTimestamp().getTime());
    }

    @Test
    void mockProviderTravelsStopsAndRecovers() throws Exception {
        MockTimestampProvider mock = new MockTimestampProvider();
        mock.travel(1000000L);
        assertTrue(Math.abs(mock.currentTimestamp().getTime() - 1000000L) < 5000);

        mock.stop();
        long stopped = mock.currentTimestamp().getTime();
        // A stopped clock returns the same instant 20 ms later; stopAt pins an exact value and
        // rejects a negative one.
        Thread.sleep(20);
        assertEquals(stopped, mock.currentTimestamp().getTime());

        mock.stopAt(5L);
        assertEquals(5L, mock.currentTimestamp().getTime());
        assertThrows(BaseException.class, () -> mock.stopAt(-1));

        // recovery returns the provider to the real clock.
        mock.recovery();
        assertNow(mock.currentTimestamp().getTime());
    }

    @Test
    void databaseProvidersReadDatabaseTime() {
        assertNow(databaseTime(new DB2TimestampProvider(), "DB2"));
        assertNow(databaseTime(new OracleTimestampProvider(), "Oracle"));
    }

    private long databaseTime(DatabaseTimestampProvider provider, String mode) {
        JdbcDataSource dataSource = new JdbcDataSource();
        // Each mode gets its own in-memory database name, and MODE makes H2 behave like that
        // database for the provider's query.
        dataSource.setURL("jdbc:h2:mem:time" + mode + ";MODE=" + mode);
        provider.setJdbcTemplate(new JdbcTemplate(dataSource));
        return provider.currentTimestamp().getTime();
    }
}
