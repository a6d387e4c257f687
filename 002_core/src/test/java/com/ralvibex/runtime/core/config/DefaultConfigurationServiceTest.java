/*
 * Checks DefaultConfigurationService over each provider kind: properties and XML files, a Spring
 * Environment, files under system.config.location, and a database table. Providers are asked in
 * list order, the first present value is returned, and a provider that throws is passed over.
 * Typed getters convert text to int, long, boolean, list and map. A cache, once set, keeps the
 * first value read until a call opts out of it.
 */
package com.ralvibex.runtime.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.env.MockEnvironment;

class DefaultConfigurationServiceTest {

    /**
     * Keeps the given order, which decides which provider answers first.
     */
    private static DefaultConfigurationService service(ConfigurationServiceProvider... providers) {
        DefaultConfigurationService service = new DefaultConfigurationService();
        service.setProviders(Arrays.asList(providers));
        return service;
    }

    private static PropertiesConfigurationServiceProvider properties(String location) {
        PropertiesConfigurationServiceProvider provider = new PropertiesConfigurationServiceProvider();
        provider.setDomain("app");
        provider.setLocation(new ClassPathResource(location));
        return provider;
    }

    private static void assertTypes(ConfigurationService service, String domain, String name) {
        assertEquals(name, service.getString("sys", domain, "name").getValue());
        assertEquals(7, service.getInt("sys", domain, "count").getValue());
        // 9000000000 is above Integer.MAX_VALUE (2147483647), so this key is read as a long.
        assertEquals(9000000000L, service.getLong("sys", domain, "big").getValue());
        assertEquals(true, service.getBoolean("sys", domain, "flag").getValue());
        assertEquals(Arrays.asList("a", "b", "c"), service.getList("sys", domain, "items").getValue());
        // A missing key gives a Configuration whose isPresent is false, not an exception.
        assertFalse(service.getString("sys", domain, "absent").isPresent());
    }

    private static class FailingProvider implements ConfigurationServiceProvider {
        public <T> Configuration<T> getValue(ConfigContext context) {
            throw new IllegalStateException("down");
        }
    }

    @Test
    void propertiesProviderReadsPropertiesAndXml() {
        assertTypes(service(properties("config-test.properties")), "app", "props");
        // The XML variant of the file gives count 8.
        assertEquals(8, service(properties("config-test.xml")).getInt("sys", "app", "count").getValue());
        // A missing file is read as empty: no value and no error.
        assertFalse(service(properties("missing.properties")).getString("sys", "app", "name").isPresent());
        // The provider only answers for its own domain, app, so the domain "other" yields nothing.
        assertFalse(service(properties("config-test.properties")).getString("sys", "other", "name").isPresent());
    }

    @Test
    void environmentProviderReadsSpringEnvironment() {
        EnvironmentConfigurationServiceProvider provider = new EnvironmentConfigurationServiceProvider();
        provider.setDomain("env");
        provider.setEnvironment(new MockEnvironment().withProperty("name", "env").withProperty("count", "7")
                .withProperty("big", "9000000000").withProperty("flag", "true").withProperty("items", "a,b,c"));
        assertTypes(service(provider), "env", "env");
    }

    @Test
    void systemProviderReadsUnderConfigLocation() {
        SystemConfigurationServiceProvider provider = systemProvider("service-address.properties");
        // The file is found under classpath:, the value of system.config.location, and a dotted
        // class name works as a key.
        assertEquals("rest:http://localhost:1/api/rest",
                service(provider).getString("sys", "service.address", "com.example.OrderService").getValue());
        assertThrows(IllegalStateException.class,
                () -> systemProvider("missing.properties").getValue(new ConfigContext(null, "sys", "service.address", "k", "string")));
    }

    private SystemConfigurationServiceProvider systemProvider(String location) {
        SystemConfigurationServiceProvider provider = new SystemConfigurationServiceProvider();
        provider.setEnvironment(new MockEnvironment().withProperty("system.config.location", "classpath:"));
        provider.setResourceLoader(new DefaultResourceLoader());
        provider.setLocation(location);
        return provider;
    }

    @Test
    void databaseProviderReadsConfigTable() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // In-memory H2 in DB2 mode; DB_CLOSE_DELAY=-1 keeps the database alive between
        // connections.
        dataSource.setURL("jdbc:h2:mem:config;MODE=DB2;DB_CLOSE_DELAY=-1");
        new ResourceDatabasePopulator(new ClassPathResource("sql/config-schema.sql")).execute(dataSource);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String insert = "insert into LM_CONFIG.T_CONFIG (SYSTEM_NAME, DOMAIN, KEY, VALUE_TYPE, VALUE, DATA) values (?, ?, ?, ?, ?, ?)";
        // Both columns are set for this row, and the test expects "db" from DATA rather than
        // "value" from VALUE.
        jdbc.update(insert, "sys", "db", "name", "string", "value", "db");
        jdbc.update(insert, "sys", "db", "count", "int", "7", null);
        jdbc.update(insert, "sys", "db", "big", "long", "9000000000", null);
        jdbc.update(insert, "sys", "db", "flag", "bool", "true", null);
        // Lists and maps are stored as JSON in DATA, with VALUE null.
        jdbc.update(insert, "sys", "db", "items", "list", null, "[\"a\",\"b\",\"c\"]");
        jdbc.update(insert, "sys", "db", "urls", "map", null, "{\"x\":\"1\",\"y\":\"2\"}");

        LocalDatabaseConfigServiceProvider provider = new LocalDatabaseConfigServiceProvider();
        provider.setDataSource(dataSource);
        DefaultConfigurationService service = service(provider);
        assertTypes(service, "db", "db");
        Map<String, String> map = new LinkedHashMap<>();
        map.put("x", "1");
        map.put("y", "2");
        assertEquals(map, service.getMap("sys", "db", "urls").getValue());
    }

    @Test
    void firstPresentValueWinsAndFailingProviderIsSkipped() {
        EnvironmentConfigurationServiceProvider environment = new EnvironmentConfigurationServiceProvider();
        environment.setDomain("app");
        environment.setEnvironment(new MockEnvironment().withProperty("name", "env").withProperty("only", "env-only"));
        // FailingProvider throws first and is passed over; the properties provider answers name
        // with "props" ahead of the environment's "env".
        DefaultConfigurationService service = service(new FailingProvider(), properties("config-test.properties"), environment);
        assertEquals("props", service.getString("sys", "app", "name").getValue());
        // The properties file has no key named only, so the lookup falls through to the
        // environment.
        assertEquals("env-only", service.getString("sys", "app", "only").getValue());
    }

    @Test
    void cacheKeepsFirstReadUnlessBypassed() {
        AtomicInteger reads = new AtomicInteger();
        DefaultConfigurationService service = service(new ConfigurationServiceProvider() {
            @SuppressWarnings("unchecked")
            public <T> Configuration<T> getValue(ConfigContext context) {
                // Each call returns a new numbered value, so the count shows how often the
                // provider was reached.
                return new Configuration<T>(true, (T) ("v" + reads.incrementAndGet()));
            }
        });
        assertEquals("v1", service.getString("sys", "app", "k").getValue());
        // Without a cache, each call asks the provider again.
        assertEquals("v2", service.getString("sys", "app", "k").getValue());

        service.setCache(new ConcurrentMapCache("config"));
        // With the cache set, v3 is read once and the next call gets it back without a provider
        // call.
        assertEquals("v3", service.getString("sys", "app", "k").getValue());
        assertEquals("v3", service.getString("sys", "app", "k").getValue());
        // Passing false skips the cache and reads v4, the fourth provider call in all.
        assertEquals("v4", service.getString("sys", "app", "k", false).getValue());
        assertEquals(Collections.singletonList(4), Collections.singletonList(reads.get()));
    }
}
