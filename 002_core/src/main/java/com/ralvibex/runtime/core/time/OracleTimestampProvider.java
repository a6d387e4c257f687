/*
 * Supplies the Oracle query that reads the database's current timestamp.
 */
package com.ralvibex.runtime.core.time;

public class OracleTimestampProvider extends DatabaseTimestampProvider {

    @Override
    protected String getSql() {
        return "select systimestamp from dual";
    }

}
