/*
 * Tests HttpClientService from a Spring Boot context without a web server, against a JDK
 * HttpServer on a free local port. The server echoes each request as four lines: method and URI,
 * X-FORWARD-TO, Content-Type and body. Comparing the echoes checks each post overload, get, the
 * proxy setting, and that closing the context closes the client.
 */
package com.ralvibex.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import com.sun.net.httpserver.HttpServer;

class HttpClientServiceTest {

    /**
     * Empty configuration; auto-configuration supplies HttpClientService, and
     * SimpleEventQueueService when events are enabled.
     */
    @Configuration
    @EnableAutoConfiguration
    static class ServiceApplication {
    }

    private static HttpServer server;
    private static String base;

    /** Answers every request with its method, path and query, X-FORWARD-TO, Content-Type and body. */
    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 takes a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Absent headers come out as "null" through string concatenation. ISO-8859-1 maps each
            // byte to one char, so body bytes come back unchanged.
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("X-FORWARD-TO") + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static ConfigurableApplicationContext start(String... args) {
        // WebApplicationType.NONE starts no servlet container, so these contexts need no port.
        return new SpringApplicationBuilder(ServiceApplication.class).web(WebApplicationType.NONE).run(args);
    }

    /**
     * The response is closed in finally, even when reading the entity fails.
     */
    private static String read(CloseableHttpResponse response) throws IOException {
        try {
            return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.ISO_8859_1);
        } finally {
            response.close();
        }
    }

    @Test
    void postsEveryBodyKindAndGets() throws Exception {
        try (ConfigurableApplicationContext context = start("--system.name=svc")) {
            assertTrue(context.getBeansOfType(SimpleEventQueueService.class).isEmpty());
            HttpClientService http = context.getBean(HttpClientService.class);
            URL url = new URL(base + "/echo?a=1");

            // A raw InputStream is sent without a Content-Type.
            assertEquals("POST /echo?a=1\nnull\nnull\nraw", read(http.post(url, new ByteArrayInputStream("raw".getBytes()))));
            // A String goes as UTF-8, so "é" arrives as its two UTF-8 bytes, which the echo shows
            // as two ISO-8859-1 characters; the expected text is built the same way.
            assertEquals("POST /echo?a=1\nnull\ntext/plain; charset=UTF-8\n" + new String("é".getBytes(StandardCharsets.UTF_8),
                    StandardCharsets.ISO_8859_1), read(http.post(url, "é")));
            assertEquals("POST /echo?a=1\nnull\ntext/plain; charset=ISO-8859-1\né",
                    read(http.post(url, "é", StandardCharsets.ISO_8859_1)));
            Map<String, String> form = new LinkedHashMap<>();
            form.put("name", "a b");
            form.put("x", "&");
            // LinkedHashMap keeps field order; the space becomes "+" and "&" becomes "%26".
            assertEquals("POST /echo?a=1\nnull\napplication/x-www-form-urlencoded; charset=UTF-8\nname=a+b&x=%26",
                    read(http.post(url, form)));
            // A StringEntity keeps its own default content type, text/plain in ISO-8859-1.
            assertEquals("POST /echo?a=1\nnull\ntext/plain; charset=ISO-8859-1\nentity", read(http.post(url, new StringEntity("entity"))));
            // A GET has no body, so the last echoed line is empty.
            assertEquals("GET /echo?a=1\nnull\nnull\n", read(http.get(url)));
        }
    }

    @Test
    void proxySettingSendsEverythingThere() throws Exception {
        try (ConfigurableApplicationContext context = start("--system.name=svc",
                "--system.service.http-client.proxy=" + base + "/proxy")) {
            HttpClientService http = context.getBean(HttpClientService.class);
            // With a proxy set, the request goes to base + "/proxy", and the full target URL with
            // its query travels in X-FORWARD-TO. example.invalid is a reserved name that never
            // resolves.
            assertEquals("GET /proxy\nhttp://example.invalid/target?q=1&r=2\nnull\n",
                    read(http.get(new URL("http://example.invalid/target?q=1&r=2"))));
        }
    }

    @Test
    void closingTheContextClosesTheClient() throws Exception {
        ConfigurableApplicationContext context = start("--system.name=svc");
        HttpClientService http = context.getBean(HttpClientService.class);
        context.close();
        // Once the context is closed, the bean's client rejects further requests with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> http.get(new URL(base + "/late")));
    }
}
