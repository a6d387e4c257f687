/*
 * Starts one HTTP server on a free local port that exports the same EchoService twice, once over
 * Hessian and once over HttpInvoker. Each export prefixes replies with its protocol, so a test can
 * tell which transport answered. proxy builds a RemoteServiceProxyFactoryBean whose address is
 * looked up through a configuration service backed by a MockEnvironment, falling back to the
 * default address. An address is a transport prefix followed by the URL. The tests check that a
 * changed address is used on the next call, that a Hessian read timeout fails, and that an unknown
 * prefix fails.
 */
package com.ralvibex.runtime.core.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralvibex.runtime.BaseException;
import com.ralvibex.runtime.core.config.DefaultConfigurationService;
import com.ralvibex.runtime.core.config.EnvironmentConfigurationServiceProvider;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.caucho.SimpleHessianServiceExporter;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;
import org.springframework.remoting.support.SimpleHttpServerFactoryBean;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("deprecation")
class RemoteServiceProxyFactoryBeanTest {

    public interface EchoService {
        String echo(String text);

        String echo(String text, int times);

        /**
         * Sleeps one second, longer than the 200 ms read timeout used by hessianReadTimeoutFails.
         */
        String slow(String text);
    }

    public static class DefaultEchoService implements EchoService {
        private final String protocol;

        DefaultEchoService(String protocol) {
            this.protocol = protocol;
        }

        public String echo(String text) {
            return protocol + ":" + text;
        }

        public String echo(String text, int times) {
            // For example, ("b", 3) gives "bbb" after the protocol prefix.
            return protocol + ":" + String.join("", Collections.nCopies(times, text));
        }

        public String slow(String text) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interrupt is not lost.
                Thread.currentThread().interrupt();
            }
            return text;
        }
    }

    private static SimpleHttpServerFactoryBean server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        SimpleHessianServiceExporter hessian = new SimpleHessianServiceExporter();
        hessian.setService(new DefaultEchoService("hessian"));
        hessian.setServiceInterface(EchoService.class);
        // The exporters and server live outside a Spring container, so afterPropertiesSet must be
        // called by hand before use.
        hessian.afterPropertiesSet();
        SimpleHttpInvokerServiceExporter invoker = new SimpleHttpInvokerServiceExporter();
        invoker.setService(new DefaultEchoService("invoker"));
        invoker.setServiceInterface(EchoService.class);
        invoker.afterPropertiesSet();

        server = new SimpleHttpServerFactoryBean();
        server.setHostname("127.0.0.1");
        // Port 0 lets the system choose a free port. The actual port is read back from the server
        // address to build base.
        server.setPort(0);
        Map<String, HttpHandler> contexts = new HashMap<>();
        contexts.put("/hessian", hessian);
        contexts.put("/invoker", invoker);
        server.setContexts(contexts);
        server.afterPropertiesSet();
        HttpServer http = server.getObject();
        InetSocketAddress address = http.getAddress();
        base = "http://127.0.0.1:" + address.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * JUnit creates a new instance per test by default, so properties set here do not leak between
     * tests.
     */
    private final MockEnvironment environment = new MockEnvironment();

    private EchoService proxy(String defaultAddress, Integer readTimeout) throws Exception {
        EnvironmentConfigurationServiceProvider provider = new EnvironmentConfigurationServiceProvider();
        // The test sets the address under the interface's fully qualified name as the property
        // key.
        provider.setDomain("service.address");
        provider.setEnvironment(environment);
        DefaultConfigurationService configurationService = new DefaultConfigurationService();
        configurationService.setProviders(Collections.singletonList(provider));

        RemoteServiceProxyFactoryBean<EchoService> bean = new RemoteServiceProxyFactoryBean<>();
        bean.setServiceInterface(EchoService.class);
        bean.setSystemName("sys");
        bean.setConfigurationService(configurationService);
        bean.setDefaultRemoteAddress(defaultAddress);
        // A null read timeout leaves the factory bean's own default in place.
        bean.setReadTimeout(readTimeout);
        return (EchoService) bean.getObject();
    }

    @Test
    void addressFromConfigurationIsReadOnEveryCall() throws Exception {
        EchoService service = proxy("httpinvoker:" + base + "/invoker", null);
        assertEquals("invoker:a", service.echo("a"));

        // The next call goes over Hessian although the default pointed at HttpInvoker. The
        // configured address wins and is looked up on each call, not once at proxy creation.
        environment.setProperty(EchoService.class.getName(), "hessian:" + base + "/hessian");
        assertEquals("hessian:a", service.echo("a"));
        assertEquals("hessian:bbb", service.echo("b", 3));
    }

    @Test
    void hessianReadTimeoutFails() throws Exception {
        EchoService service = proxy("hessian:" + base + "/hessian", 200);
        // The timeout surfaces as Spring's RemoteAccessException.
        assertThrows(RemoteAccessException.class, () -> service.slow("late"));
    }

    @Test
    void unknownPrefixFails() throws Exception {
        // The proxy is built without error; the unknown prefix is only rejected when a method is
        // called.
        EchoService service = proxy("ftp://127.0.0.1/echo", null);
        assertThrows(BaseException.class, () -> service.echo("a"));
    }
}
