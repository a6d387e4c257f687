/*
 * Starts the example application once on a random port with RemoteTestServices added, and sends
 * GET requests through Http with an optional Cookie header. The tests check the monitor health
 * endpoint, JSP tags, sessions kept in the shared ConcurrentMapCache by SessionFilter,
 * configuration properties, a failed start in a child JVM, and which services auto-configuration
 * creates. All tests share one context and cache, so each session test works with its own session
 * ids.
 */
package com.ralvibex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ralvibex.runtime.service.HttpClientService;
import com.ralvibex.runtime.service.SimpleEventQueueService;
import com.ralvibex.runtime.web.session.CustomHttpSession;
import com.ralvibex.runtime.web.session.SessionFilter;
import com.ralvibex.runtime.web.support.MonitorController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.RequestMapping;

class ExampleApplicationTest {

    private static ConfigurableApplicationContext context;
    private static Http http;

    @BeforeAll
    static void start() {
        // Port 0 picks a free port; the bound port is read back from local.server.port.
        context = ExampleApplication.builder().sources(RemoteTestServices.class).run("--server.port=0");
        http = new Http(Integer.parseInt(context.getEnvironment().getProperty("local.server.port")));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void healthAnswersOk() throws Exception {
        // The path is read from the RequestMapping on MonitorController.health, so the test
        // follows that mapping.
        String mapping = MonitorController.class.getMethod("health", OutputStream.class)
                .getAnnotation(RequestMapping.class).value()[0];
        assertEquals("OK", http.get("/monitor/" + mapping, null).getBody());
    }

    @Test
    void jspTagsRenderFragmentsAndSelects() {
        String page = http.get("/tags.jsp?name=Bob", null).getBody();
        // An include renders the fragment with the request's name, and an unknown include renders
        // nothing. Selects escape &, <, > and quotes and mark the chosen option.
        assertTrue(page.contains("include=[<b>Hello Bob</b>]"), page);
        assertTrue(page.contains("unknown=[]"));
        assertTrue(page.contains("<select name=\"color\" id=\"color\"><option value=\"r\" >Red &amp; &lt;Rose&gt;</option>"
                + "<option value=\"g\" selected=\"selected\">Green</option></select>"));
        assertTrue(page.contains("<select name=\"size\"><option value=\"s\" >Small</option>"
                + "<option value=\"m\" selected=\"selected\">Medium &quot;M&quot;</option></select>"));
    }

    @Test
    void sessionIsSharedThroughTheCache() {
        ResponseEntity<String> first = http.get("/tags.jsp", null);
        // A request without a cookie starts a session at counter 1 and sets JSESSIONID to 32
        // uppercase hex characters with Path=/.
        assertTrue(first.getBody().contains("counter=1"));
        String cookie = Http.setCookie(first);
        Matcher matcher = Pattern.compile("JSESSIONID=([0-9A-F]{32}); Path=/").matcher(cookie);
        assertTrue(matcher.matches(), cookie);
        String id = matcher.group(1);

        // The same id counts on to 2 and 3, while a request without a cookie gets a separate
        // session at 1.
        assertTrue(http.get("/tags.jsp", "JSESSIONID=" + id).getBody().contains("counter=2"));
        assertTrue(http.get("/tags.jsp", null).getBody().contains("counter=1"));
        assertTrue(http.get("/tags.jsp", "JSESSIONID=" + id).getBody().contains("counter=3"));

        // Invalidating expires the cookie with Max-Age=0 and removes the session from the cache;
        // the old id then yields a new session with a different id.
        ResponseEntity<String> invalidated = http.get("/tags.jsp?invalidate=1", "JSESSIONID=" + id);
        assertTrue(Http.setCookie(invalidated).contains("Max-Age=0"));
        ConcurrentMapCache cache = context.getBean(ConcurrentMapCache.class);
        assertNull(cache.get(id));
        ResponseEntity<String> after = http.get("/tags.jsp", "JSESSIONID=" + id);
        assertTrue(after.getBody().contains("counter=1"));
        assertFalse(Http.setCookie(after).contains(id));
    }

    @Test
    void expiredSessionIsNotLoaded() {
        CustomHttpSession expired = new CustomHttpSession();
        expired.setId("0123456789ABCDEF0123456789ABCDEF");
        // A negative interval makes this session already expired; it is put straight into the
        // cache with counter 41.
        expired.setMaxInactiveInterval(-1000);
        expired.setAttribute("counter", 41);
        ConcurrentMapCache cache = context.getBean(ConcurrentMapCache.class);
        cache.put(expired.getId(), expired);

        ResponseEntity<String> response = http.get("/tags.jsp", "JSESSIONID=" + expired.getId());
        // The filter drops the expired session: the page starts again at 1, a new cookie is sent
        // and the old entry leaves the cache.
        assertTrue(response.getBody().contains("counter=1"));
        assertNotEquals(null, Http.setCookie(response));
        assertNull(cache.get(expired.getId()));
    }

    @Test
    void activeSessionOutlivesItsIntervalInSeconds() throws Exception {
        CustomHttpSession session = new CustomHttpSession();
        session.setId("00000000000000000000000000000001");
        session.setMaxInactiveInterval(1);
        session.setAttribute("counter", 41);
        context.getBean(ConcurrentMapCache.class).put(session.getId(), session);
        // Three requests 0.6 s apart span 1.8 s, longer than the 1 s interval, yet the counter
        // goes 42, 43, 44, so each request renews the session.
        for (int counter = 42; counter <= 44; counter++) {
            Thread.sleep(600);
            String page = http.get("/tags.jsp", "JSESSIONID=" + session.getId()).getBody();
            assertTrue(page.contains("counter=" + counter), page);
        }
    }

    @Test
    void invalidatedSessionGivesWayToANewOne() throws Exception {
        // The session id is cut out of the Set-Cookie value.
        String id = Http.setCookie(http.get("/tags.jsp", null)).replaceAll("JSESSIONID=(\\w+);.*", "$1");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("JSESSIONID", id));
        HttpSession[] renewed = new HttpSession[1];
        SessionFilter filter = (SessionFilter) context.getBean(FilterRegistrationBean.class).getFilter();
        // Within one filtered request the chain invalidates the session, and getSession then gives
        // a new one, which receives counter 41.
        filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            ((HttpServletRequest) req).getSession().invalidate();
            renewed[0] = ((HttpServletRequest) req).getSession();
            renewed[0].setAttribute("counter", 41);
        });
        ConcurrentMapCache cache = context.getBean(ConcurrentMapCache.class);
        // After the filter returns, only the new id is cached, and the next page counts it on to
        // 42.
        assertNull(cache.get(id));
        assertNotNull(cache.get(renewed[0].getId()));
        assertTrue(http.get("/tags.jsp", "JSESSIONID=" + renewed[0].getId()).getBody().contains("counter=42"));
    }

    @Test
    void configurationComesFromClasspath() {
        // Values expected from the configuration found on the classpath.
        assertEquals("classpath:", context.getEnvironment().getProperty("system.config.location"));
        assertEquals("example", context.getEnvironment().getProperty("system.name"));
    }

    @Test
    void missingWorkFolderStopsStartup() throws Exception {
        // Skipped when that folder exists. Otherwise a child JVM started with
        // APP_USE_WORK_PATH=YES must exit non-zero within 60 s and name the missing folder in its
        // output.
        assumeFalse(new File("/work/config/example").exists());
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), ExampleApplication.class.getName(), "--server.port=0");
        builder.environment().put("APP_USE_WORK_PATH", "YES");
        builder.redirectErrorStream(true);
        Process process = builder.start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertNotEquals(0, process.exitValue());
        assertTrue(output.contains("/work/config/example"), output);
    }

    @Test
    void autoConfigurationGivesHttpClientButNoEventsByDefault() {
        assertEquals(1, context.getBeansOfType(HttpClientService.class).size());
        assertTrue(context.getBeansOfType(SimpleEventQueueService.class).isEmpty());
        // With events enabled and a broker address, a second context, closed by
        // try-with-resources, has exactly one SimpleEventQueueService.
        try (ConfigurableApplicationContext events = ExampleApplication.builder().run("--server.port=0",
                "--system.service.event.enable=true", "--system.service.event.rabbitmq.address=127.0.0.1:5672")) {
            assertEquals(1, events.getBeansOfType(SimpleEventQueueService.class).size());
        }
    }
}
