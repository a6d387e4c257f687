/*
 * Checks that the Gson built by RestUtils writes a Date as epoch milliseconds and reads that
 * number back. It also parses text with or without a time part. GregorianCalendar months are
 * zero-based, so 0 is January. A date-only string is expected to give midnight of that day in the
 * default time zone.
 */
package com.ralvibex.runtime.core.remoting.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class RestUtilsTest {

    @Test
    void datesTravelAsMillisecondsAndAreReadFromText() {
        Gson gson = RestUtils.buildGson();
        Date date = new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime();
        assertEquals(String.valueOf(date.getTime()), gson.toJson(date));
        assertEquals(date, gson.fromJson(String.valueOf(date.getTime()), Date.class));
        assertEquals(date, gson.fromJson("\"2026-01-02 03:04:05\"", Date.class));
        assertEquals(new GregorianCalendar(2026, 0, 2).getTime(), gson.fromJson("\"2026-01-02\"", Date.class));
    }
}
