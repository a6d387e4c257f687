/*
 * Test clock that either freezes at a set time or runs the system clock shifted by an offset. A
 * frozen time takes precedence over the offset.
 */
package com.ralvibex.runtime.core.time;

import com.ralvibex.runtime.BaseException;

import java.util.Date;

public class MockTimestampProvider implements TimestampProvider {

    private volatile long offset = 0;

    private volatile long stop = -1;

    public void travel(long time) {
        // The clock reads time now and keeps running: travel(10000) at system time 4000 gives
        // offset 6000.
        offset = time - System.currentTimeMillis();
    }

    public void recovery() {
        offset = 0;
        stop = -1;
    }

    public void stop() {
        stopAt(System.currentTimeMillis());
    }

    public void stopAt(long time) {
        if (time < 0) {
            throw new BaseException("time必须大于等于0");
        }
        stop = time;
    }

    @Override
    public Date currentTimestamp() {
        if (stop >= 0) {
            return new Date(stop);
        }
        return new Date(System.currentTimeMillis() + offset);
    }

}
