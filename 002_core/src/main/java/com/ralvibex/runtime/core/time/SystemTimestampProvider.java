/*
 * Returns the local JVM clock as the current timestamp, with no offset.
 */
package com.ralvibex.runtime.core.time;

import java.util.Date;

public class SystemTimestampProvider implements TimestampProvider {

    @Override
    public Date currentTimestamp() {
        return new Date(System.currentTimeMillis());
    }

}
