/*
 * Reads the current time from the database with the subclass's SQL through a JdbcTemplate, unless
 * an environment switch selects the local clock.
 */
package com.ralvibex.runtime.core.time;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库时间戳提供者
 * 
 * 
 */
public abstract class DatabaseTimestampProvider implements TimestampProvider {

    private final Logger logger = LoggerFactory.getLogger(DatabaseTimestampProvider.class);

    private JdbcTemplate jdbcTemplate;

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public Date currentTimestamp() {
        String flag = System.getenv("com.ralvibex.fundation.core.time.DatabaseTimestampProvider.useSystem");
        // Only the exact text ON selects the local clock. Any other value, or an unset variable,
        // falls through to the query, which needs setJdbcTemplate to have been called.
        if ("ON".equals(flag)) {
            logger.info("com.ralvibex.fundation.core.time.DatabaseTimestampProvider.useSystem=ON, use local system time");
            return new Date();
        }
        return jdbcTemplate.queryForObject(getSql(), Date.class);
    }

    protected abstract String getSql();

}
