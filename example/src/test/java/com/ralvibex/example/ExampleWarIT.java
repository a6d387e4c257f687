package com.ralvibex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClientException;

/**
 * Starts the packaged war with java -jar, the README's start command, and reads its overview.
 */
class ExampleWarIT {

    @Test
    void overviewDescribesTheStartedWar() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                "target/example.war", "--server.port=" + port).redirectErrorStream(true)
                .redirectOutput(new File("target/example-it.log")).start();
        try {
            Http http = new Http(port);
            String body = null;
            for (int i = 0; i < 120 && body == null; i++) {
                try {
                    body = http.get("/monitor/overview", null).getBody();
                } catch (RestClientException e) {
                    Thread.sleep(500);
                }
            }
            JsonObject overview = JsonParser.parseString(body).getAsJsonObject();
            assertEquals("example", overview.get("name").getAsString());
            assertEquals("UP", overview.get("status").getAsString());
            JsonObject disk = overview.getAsJsonObject("disk");
            assertEquals(new File(".").getTotalSpace(), disk.get("totalSpace").getAsLong());
            assertTrue(disk.get("usableSpace").getAsLong() > 0);
            assertTrue(disk.get("freeSpace").getAsLong() > 0);
            String timestamp = overview.getAsJsonObject("build").get("timestamp").getAsString();
            assertTrue(timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"), timestamp);
        } finally {
            process.destroy();
            process.waitFor();
        }
    }
}
