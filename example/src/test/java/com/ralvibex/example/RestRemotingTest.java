package com.ralvibex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ralvibex.example.RemoteTestServices.CatalogErrors;
import com.ralvibex.example.RemoteTestServices.CatalogService;
import com.ralvibex.example.RemoteTestServices.DefaultCatalogService;
import com.ralvibex.example.RemoteTestServices.HmacSignatureProvider;
import com.ralvibex.example.RemoteTestServices.Item;
import com.ralvibex.example.RemoteTestServices.SignedService;
import com.ralvibex.runtime.ApplicationException;
import com.ralvibex.runtime.ModuleException;
import com.ralvibex.runtime.core.config.DefaultConfigurationService;
import com.ralvibex.runtime.core.logging.LoggingTracer;
import com.ralvibex.runtime.core.remoting.ReadTimeoutException;
import com.ralvibex.runtime.core.remoting.RemoteException;
import com.ralvibex.runtime.core.remoting.RemoteServiceProxyFactoryBean;
import com.ralvibex.runtime.core.remoting.rest.RestClient;
import com.ralvibex.runtime.core.remoting.rest.RestException;
import com.ralvibex.runtime.core.remoting.rest.RestProxyFactory;
import com.ralvibex.runtime.core.remoting.rest.RestProxyFactoryBean;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.HttpServer;

class RestRemotingTest {

    public static class ServerSignature {
        @Bean
        public HmacSignatureProvider signatureProvider() {
            return new HmacSignatureProvider("k1");
        }
    }

    /** Signs and verifies with the same key. */
    private static ConfigurableApplicationContext signed;
    /** Has no SignatureProvider; its @Remote services live in its parent context. */
    private static ConfigurableApplicationContext unsigned;

    @BeforeAll
    static void start() {
        signed = ExampleApplication.builder().sources(RemoteTestServices.class, ServerSignature.class).run("--server.port=0");
        unsigned = ExampleApplication.builder().parent(new AnnotationConfigApplicationContext(RemoteTestServices.class))
                .run("--server.port=0");
    }

    @AfterAll
    static void stop() {
        signed.close();
        unsigned.close();
        ((ConfigurableApplicationContext) unsigned.getParent()).close();
    }

    @AfterEach
    void clearTracer() {
        LoggingTracer.remove();
    }

    private static String base(ConfigurableApplicationContext context) {
        return "http://localhost:" + ((WebServerApplicationContext) context).getWebServer().getPort() + "/api/rest";
    }

    private static <T> T proxy(Class<T> type, ConfigurableApplicationContext context, Integer readTimeout) throws Exception {
        RestProxyFactoryBean<T> bean = new RestProxyFactoryBean<>();
        bean.setServiceInterface(type);
        bean.setBaseAddress(base(context));
        bean.setReadTimeout(readTimeout);
        return type.cast(bean.getObject());
    }

    @Test
    void callsReturnTheMethodsGenericType() throws Exception {
        CatalogService catalog = proxy(CatalogService.class, signed, null);
        assertEquals("hello", catalog.echo("hello"));
        List<Item> items = catalog.items(2);
        assertEquals("item2", items.get(1).getName());
        assertEquals(20, items.get(1).getPrice());
        assertEquals(new Date(24L * 3600 * 1000 + 5), catalog.nextDay(new Date(5)));
        assertNull(catalog.nothing("x"));
        catalog.touch("t");
        assertEquals(Collections.singletonList("t"), signed.getBean(DefaultCatalogService.class).touched);
    }

    public interface TwoArguments {
        String echo(String text, String other);
    }

    static class PrimitiveView {
        public interface CatalogService {
            int nothing(String text);
        }
    }

    @Test
    void primitiveNullAndTwoArgumentsFail() {
        RestProxyFactory factory = new RestProxyFactory(new RestClient(), base(signed));
        PrimitiveView.CatalogService primitive = factory.getProxy(PrimitiveView.CatalogService.class);
        assertThrows(RemoteException.class, () -> primitive.nothing("x"));
        assertThrows(RestException.class, () -> factory.getProxy(TwoArguments.class).echo("a", "b"));
    }

    @Test
    void serverErrorsComeBackAsTheirKind() throws Exception {
        CatalogService catalog = proxy(CatalogService.class, signed, null);
        ApplicationException application = assertThrows(ApplicationException.class, () -> catalog.fail("application"));
        assertEquals("not allowed", application.getMessage());
        ModuleException module = assertThrows(ModuleException.class, () -> catalog.fail("module"));
        assertTrue(module.isCodeEquals(CatalogErrors.OUT_OF_STOCK));
        assertThrows(RemoteException.class, () -> catalog.fail("other"));
    }

    @Test
    void transportFailuresAreRemoteExceptions() throws Exception {
        RestClient client = new RestClient();
        int port = ((WebServerApplicationContext) signed).getWebServer().getPort();
        assertThrows(RemoteException.class, () -> client.execute("http://localhost:" + port + "/nowhere/X/y", "a", String.class));
        assertThrows(RemoteException.class, () -> client.execute("http://127.0.0.1:1/api/rest/X/y", "a", String.class));
        assertThrows(RemoteException.class, () -> client.execute(base(signed) + "/Unknown/echo", "a", String.class));

        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            assertThrows(RemoteException.class,
                    () -> client.execute("http://127.0.0.1:" + empty.getAddress().getPort() + "/X/y", "a", String.class));
        } finally {
            empty.stop(0);
        }

        CatalogService slow = proxy(CatalogService.class, signed, 200);
        assertThrows(ReadTimeoutException.class, () -> slow.slow("late"));
    }

    @Test
    void emptyBodyAndBadJsonAreFailures() {
        RestTemplate rest = new RestTemplate();
        for (String body : new String[] { "", "{not json" }) {
            String reply = rest.postForObject(base(signed) + "/CatalogService/echo", body, String.class);
            assertFalse(JsonParser.parseString(reply).getAsJsonObject().get("success").getAsBoolean(), reply);
        }
    }

    private static SignedService signedClient(ConfigurableApplicationContext context, String secret) {
        RestClient client = new RestClient();
        client.setDefaultIdentity("client-1");
        if (secret != null) {
            client.setSignatureProvider(new HmacSignatureProvider(secret));
        }
        return new RestProxyFactory(client, base(context)).getProxy(SignedService.class);
    }

    @Test
    void signedCallsAreVerified() {
        assertEquals("signed a", signedClient(signed, "k1").whoami("a"));
        assertThrows(RemoteException.class, () -> signedClient(signed, null).whoami("a"));
        assertThrows(RemoteException.class, () -> signedClient(signed, "other").whoami("a"));
        assertThrows(RemoteException.class, () -> signedClient(unsigned, "k1").whoami("a"));
    }

    @Test
    void servicesOfParentContextAreAnswered() throws Exception {
        assertEquals("from parent", proxy(CatalogService.class, unsigned, null).echo("from parent"));
    }

    @Test
    void traceIdTravelsWithTheCall() throws Exception {
        CatalogService catalog = proxy(CatalogService.class, signed, null);
        String started = catalog.tracer("x");
        assertNotNull(started);
        LoggingTracer.set("trace-1");
        assertEquals("trace-1", catalog.tracer("x"));
        assertNotEquals(started, catalog.tracer("x"));
    }

    @Test
    void configuredRemoteServiceCallsRest() throws Exception {
        DefaultConfigurationService configuration = new DefaultConfigurationService();
        configuration.setProviders(Collections.emptyList());
        RemoteServiceProxyFactoryBean<SignedService> bean = new RemoteServiceProxyFactoryBean<>();
        bean.setServiceInterface(SignedService.class);
        bean.setConfigurationService(configuration);
        bean.setDefaultRemoteAddress("rest:" + base(signed));
        bean.setConnectTimeout(1000);
        bean.setReadTimeout(1000);
        bean.setIdentity("client-1");
        bean.setSignatureProvider(new HmacSignatureProvider("k1"));
        assertEquals("signed b", ((SignedService) bean.getObject()).whoami("b"));
    }
}
