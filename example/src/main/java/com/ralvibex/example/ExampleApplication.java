/*
 * Spring Boot entry point that keeps web sessions in a ConcurrentMapCache named sessions through
 * SessionManager and runs SessionFilter on every URL. main and the tests start from builder, so
 * both use the same logging system, environment and customisation.
 */
package com.ralvibex.example;

import com.ralvibex.runtime.core.logging.LogbackLoggingSystem;
import com.ralvibex.runtime.web.session.SessionFilter;
import com.ralvibex.runtime.web.session.SessionManager;
import com.ralvibex.runtime.web.support.CustomServletEnvironment;
import com.ralvibex.runtime.web.support.SpringApplicationCustomize;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.context.annotation.Bean;

/**
 * Starts the runtime library the way a host application does.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        builder().run(args);
    }

    /**
     * The logging system, environment and start-up customisation that main runs with.
     */
    public static SpringApplicationBuilder builder() {
        // Spring Boot reads this property when it chooses its logging system at startup, so it is
        // set before the builder runs.
        System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LogbackLoggingSystem.class.getName());
        SpringApplicationBuilder builder = new SpringApplicationBuilder(ExampleApplication.class)
                .environment(new CustomServletEnvironment());
        // The builder is customised but not run, so callers can still add sources before run, as
        // ExampleApplicationTest does.
        new SpringApplicationCustomize(builder).customize();
        return builder;
    }

    @Bean
    public ConcurrentMapCache sessionCache() {
        return new ConcurrentMapCache("sessions");
    }

    @Bean
    public SessionManager sessionManager(ConcurrentMapCache sessionCache) {
        SessionManager sessionManager = new SessionManager();
        sessionManager.setCache(sessionCache);
        return sessionManager;
    }

    @Bean
    public FilterRegistrationBean<SessionFilter> sessionFilter() {
        FilterRegistrationBean<SessionFilter> registration = new FilterRegistrationBean<>(new SessionFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }
}
