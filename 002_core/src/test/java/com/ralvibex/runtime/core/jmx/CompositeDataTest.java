/*
 * Checks that CompositeDataFactory turns each getter of a bean into an item keyed by the
 * decapitalized property name. A bean-valued getter becomes a nested CompositeData. The two Gson
 * serializers write CompositeData as a JSON object and TabularData as a JSON array of its rows.
 */
package com.ralvibex.runtime.core.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.junit.jupiter.api.Test;

class CompositeDataTest {

    public static class Disk {
        public long getFree() {
            return 10L;
        }
    }

    public static class Host {
        public String getName() {
            return "web-1";
        }

        public int getCores() {
            return 2;
        }

        public Date getStarted() {
            return new Date(0L);
        }

        public Disk getDisk() {
            return new Disk();
        }

        /**
         * Write-only property. The expected JSON has just the four getter keys, so it is left out.
         */
        public void setNote(String note) {
        }
    }

    @Test
    void beanBecomesCompositeDataAndJson() throws Exception {
        CompositeData data = new CompositeDataFactory().create(new Host());
        assertEquals("web-1", data.get("name"));
        assertEquals(2, data.get("cores"));
        assertEquals(new Date(0L), data.get("started"));
        assertEquals(10L, ((CompositeData) data.get("disk")).get("free"));

        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(CompositeData.class, new CompositeDataSerializer())
                .registerTypeHierarchyAdapter(TabularData.class, new TabularDataSerializer()).create();
        // The expected keys are in alphabetical order. The date part is built with the same Gson
        // instance, so the test does not depend on its date format.
        assertEquals("{\"cores\":2,\"disk\":{\"free\":10},\"name\":\"web-1\",\"started\":" + gson.toJson(new Date(0L)) + "}",
                gson.toJson(data));

        TabularDataSupport table = new TabularDataSupport(
                new TabularType("hosts", "hosts", data.getCompositeType(), new String[] { "name" }));
        table.put(data);
        assertEquals("[" + gson.toJson(data) + "]", gson.toJson(table));
    }
}
