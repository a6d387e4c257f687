/*
 * Supplies the DB2 query that reads the database's current timestamp.
 */
package com.ralvibex.runtime.core.time;

public class DB2TimestampProvider extends DatabaseTimestampProvider {

    @Override
    protected String getSql() {
        return "select CURRENT_TIMESTAMP from SYSIBM.SYSDUMMY1";
    }

}
