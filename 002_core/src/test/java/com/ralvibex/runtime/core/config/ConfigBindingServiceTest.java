/*
 * Checks that ConfigBindingServiceImpl turns an @Domain interface into a proxy whose methods look
 * up keys through DefaultConfigurationService on every call, applying @Config names, optional and
 * default values and type conversion, and that it rejects interfaces it cannot bind; also that
 * ConfigBindingFactoryBean exposes such a proxy as a Spring bean.
 */
package com.ralvibex.runtime.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.env.MockEnvironment;

class ConfigBindingServiceTest {

    @Domain("app")
    public interface AppConfig {
        String name();

        @Config("count")
        int size();

        /**
         * Not required, so an absent key yields null instead of an error.
         */
        @Config(value = "absent", required = false)
        String optional();

        /**
         * Used only while no retries key exists; once one is set, it wins.
         */
        @DefaultValue("5")
        Integer retries();

        boolean flag();

        List<String> items();

        String required();

        Double ratio();
    }

    @Domain("app")
    public interface WithArgument {
        String name(String arg);
    }

    @Domain("app")
    public interface WithVoid {
        void name();
    }

    public interface WithoutDomain {
        String name();
    }

    /**
     * A shared mutable environment: a test may change it, and the bound proxy sees the change.
     */
    private final MockEnvironment environment = new MockEnvironment().withProperty("name", "demo")
            .withProperty("count", "3").withProperty("flag", "true").withProperty("items", "a,b");

    private ConfigBindingServiceImpl bindingService() {
        EnvironmentConfigurationServiceProvider provider = new EnvironmentConfigurationServiceProvider();
        provider.setDomain("app");
        provider.setEnvironment(environment);
        DefaultConfigurationService configurationService = new DefaultConfigurationService();
        configurationService.setProviders(Collections.singletonList(provider));
        ConfigBindingServiceImpl bindingService = new ConfigBindingServiceImpl();
        bindingService.setConfigurationService(configurationService);
        bindingService.setSystemName("sys");
        return bindingService;
    }

    @Test
    void proxyReadsKeysOnEachCall() {
        AppConfig config = bindingService().createBinding(AppConfig.class);
        assertEquals("demo", config.name());
        assertEquals(3, config.size());
        assertNull(config.optional());
        assertEquals(5, config.retries());
        assertEquals(true, config.flag());
        assertEquals(Arrays.asList("a", "b"), config.items());

        // No re-binding happens; the same proxy returns the new values, so lookups are not fixed
        // when the proxy is created.
        environment.setProperty("name", "changed");
        environment.setProperty("retries", "9");
        assertEquals("changed", config.name());
        assertEquals(9, config.retries());
    }

    @Test
    void invalidBindingsFail() {
        AppConfig config = bindingService().createBinding(AppConfig.class);
        // Neither required nor ratio has a key in the environment, and neither is optional or
        // defaulted, so each call throws.
        assertThrows(ConfigException.class, config::required);
        assertThrows(ConfigException.class, config::ratio);
        // Methods with arguments or no return value, and interfaces without @Domain, are rejected
        // at createBinding rather than at first call.
        assertThrows(ConfigException.class, () -> bindingService().createBinding(WithArgument.class));
        assertThrows(ConfigException.class, () -> bindingService().createBinding(WithVoid.class));
        assertThrows(ConfigException.class, () -> bindingService().createBinding(WithoutDomain.class));
    }

    @Test
    void factoryBeanBindsInSpringContext() {
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean("configBindingService", ConfigBindingService.class, this::bindingService);
            // The factory bean gets the interface and, by reference, the binding service, and
            // getBean by type finds the proxy it produces.
            context.registerBeanDefinition("appConfig", BeanDefinitionBuilder.genericBeanDefinition(ConfigBindingFactoryBean.class)
                    .addPropertyValue("clazz", AppConfig.class).addPropertyReference("configBindingService", "configBindingService")
                    .getBeanDefinition());
            context.refresh();
            assertEquals("demo", context.getBean(AppConfig.class).name());
        }
    }
}
