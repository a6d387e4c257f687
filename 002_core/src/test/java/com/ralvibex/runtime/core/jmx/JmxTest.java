/*
 * Installs the BouncyCastle providers and registers a Counter MBean on the platform server. It
 * then starts JmxServer inside a Spring context and drives the bean through JmxClient over TLS
 * JMXMP. The client authenticates with a certificate bundle from the classpath plus a shared
 * password. The static context is shared by all tests. serverStopsOnDestroy closes it and installs
 * a fresh one, so the other tests and the AfterAll hook still find a running server whatever order
 * JUnit picks.
 */
package com.ralvibex.runtime.core.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvibex.runtime.BaseException;

import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class JmxTest {

    /**
     * Standard MBean interface matching Counter's name plus the MBean suffix. Count becomes a
     * read-write attribute, Name a read-only one, and add an operation.
     */
    public interface CounterMBean {
        int getCount();

        void setCount(int count);

        String getName();

        int add(int amount);
    }

    public static class Counter implements CounterMBean {
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getName() {
            return "counter";
        }

        public int add(int amount) {
            count += amount;
            return count;
        }
    }

    /**
     * Unlocks both client bundles and is also given to the server as pfxPassword. PASSWORD must
     * match on client and server for connect to succeed.
     */
    private static final String PFX_PASSWORD = "changeit";
    private static final String PASSWORD = "rotated-secret";
    private static ObjectName counter;
    private static GenericApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        // The JMXMP TLS server side needs a provider that still answers getPeerCertificateChain().
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        Security.insertProviderAt(new BouncyCastleJsseProvider(), 2);
        counter = new ObjectName("test:type=Counter");
        // Registered on the platform server before the context starts, so it is visible to remote
        // clients from the first test.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(), counter);

        context = new GenericApplicationContext();
        context.registerBean(JmxServer.class, bean -> {
            bean.getPropertyValues().add("password", PASSWORD);
            bean.getPropertyValues().add("pfxPassword", PFX_PASSWORD);
        });
        // The providers are inserted before refresh because the server is built during refresh.
        context.refresh();
    }

    @AfterAll
    static void stop() throws Exception {
        // Tears down in reverse order: stop the server first, then remove the providers and the
        // MBean.
        context.close();
        Security.removeProvider(BouncyCastleJsseProvider.PROVIDER_NAME);
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(counter);
    }

    /**
     * Builds a client but does not connect; each test calls connect itself so connection failures
     * can be asserted.
     */
    private static JmxClient client(String pfx) throws Exception {
        JmxClient client = new JmxClient(new JMXServiceURL("service:jmx:jmxmp://localhost:32356"),
                JmxTest.class.getClassLoader().getResourceAsStream(pfx), PFX_PASSWORD);
        client.setPassword(PASSWORD);
        return client;
    }

    @Test
    void clientManagesBeansOverTls() throws Exception {
        JmxClient client = client("jmx-client.pfx");
        client.connect();
        try {
            assertTrue(client.getAllObjectName().contains(counter));
            // Two attributes: Count and Name.
            assertEquals(2, client.getAttributes(counter).size());
            AttributeList set = new AttributeList();
            set.add(new Attribute("Count", 5));
            client.setAttributes(counter, set);
            // Reads Count back by name to confirm the remote set took effect on the registered
            // instance.
            assertEquals(new Attribute("Count", 5), client.getAttributes(counter, new String[] { "Count" }).asList().get(0));

            // invoke takes an index into the operation array returned by getInfo, so the index of
            // "add" is looked up by name first. The count was set to 5, so adding 2 returns 7.
            MBeanOperationInfo[] operations = client.getInfo(counter).getOperations();
            List<String> names = Arrays.asList(Arrays.stream(operations).map(MBeanOperationInfo::getName).toArray(String[]::new));
            assertEquals(7, client.invoke(counter, names.indexOf("add"), new Object[] { 2 }));
        } finally {
            client.close();
        }
    }

    @Test
    void untrustedCertificateIsRefused() throws Exception {
        // The stranger bundle is not trusted by the server, so connect is expected to end in
        // BaseException.
        assertThrows(BaseException.class, () -> client("jmx-stranger.pfx").connect());
    }

    @Test
    void serverStopsOnDestroy() throws Exception {
        // The replacement context is built before the shared one is closed. It is assigned to the
        // static field only after it starts, so later tests and stop use a live server.
        GenericApplicationContext second = new GenericApplicationContext();
        context.close();
        // Closing the context must stop the listener, so a fresh connect now fails.
        assertThrows(BaseException.class, () -> client("jmx-client.pfx").connect());
        second.registerBean(JmxServer.class, bean -> {
            bean.getPropertyValues().add("password", PASSWORD);
            bean.getPropertyValues().add("pfxPassword", PFX_PASSWORD);
        });
        second.refresh();
        context = second;
    }
}
