/*
 * Spring configuration that builds two service beans from environment properties. The HTTP client
 * bean is always created and can be routed through an optional proxy URI. The RabbitMQ-backed
 * event publisher is created only when system.service.event.enable is present and not false.
 */
package com.ralvibex.runtime.service.autoconf;

import com.ralvibex.runtime.core.SystemEnvironment;
import com.ralvibex.runtime.service.HttpClientService;
import com.ralvibex.runtime.service.SimpleEventQueueService;
import com.ralvibex.runtime.service.internal.DefaultEventQueueService;
import com.ralvibex.runtime.service.internal.DefaultHttpClientService;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ServiceAutoConfiguration {
  @Bean
  protected HttpClientService httpClientService(Environment environment) throws URISyntaxException {
    String proxy = environment.getProperty("system.service.http-client.proxy");
    // If the property is absent, the URI is null and requests go straight to their targets. A
    // malformed value throws URISyntaxException, which fails bean creation.
    URI uri = proxy == null ? null : new URI(proxy);
    return new DefaultHttpClientService(uri);
  }

  @Bean
  @ConditionalOnProperty(prefix = "system.service.event", value = "enable")
  protected SimpleEventQueueService simpleEventQueueService(Environment environment, SystemEnvironment env) {
    String address = environment.getProperty("system.service.event.rabbitmq.address");
    String username = environment.getProperty("system.service.event.rabbitmq.username");
    String password = environment.getProperty("system.service.event.rabbitmq.password");
    String vhost = environment.getProperty("system.service.event.rabbitmq.vhost");
    // The key and its default are spelled exchage exactly as written here. The default names the
    // exchange whenever the property is absent.
    String exchange = environment.getProperty("system.service.event.rabbitmq.exchage", "system.event.exchage");

    // The defaults give 2 worker threads and room for 10000 pending events. A non-numeric value
    // throws NumberFormatException at startup.
    int numWorker = Integer.parseInt(environment.getProperty("system.service.event.worker", "2")), cacheCapacity =
        Integer.parseInt(environment.getProperty("system.service.event.capacity", "10000"));

    // The system name from SystemEnvironment becomes the systemName field of log records and the
    // prefix of application event types.
    return new DefaultEventQueueService(env.getSystemName(), address, username, password, vhost, exchange, numWorker,
        cacheCapacity);
  }
}
