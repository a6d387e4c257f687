/*
 * Forwards current-time requests to whichever TimestampProvider was set, so callers need no change
 * when the time source changes.
 */
package com.ralvibex.runtime.core.time;

import java.util.Date;

public class DefaultTimeService implements TimeService {

    private TimestampProvider timestampProvider;

    public void setTimestampProvider(TimestampProvider timestampProvider) {
        this.timestampProvider = timestampProvider;
    }

    @Override
    public Date currentTimestamp() {
        return timestampProvider.currentTimestamp();
    }

}
