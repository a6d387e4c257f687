/*
 * Integration test against a RabbitMQ broker. declare makes a topic exchange with a random name
 * and one queue bound to it with "#", and remove deletes both after all tests. Each test starts a
 * Spring context through HttpClientServiceTest.start with event settings pointing at the broker,
 * then publishes through SimpleEventQueueService. receive takes one message at a time, checks its
 * routing key and parses the body as JSON.
 */
package com.ralvibex.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvibex.runtime.service.SimpleEventQueueService.EventLevel;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Needs RabbitMQ at 127.0.0.1:5672 with guest/guest.
 */
class EventQueueServiceTest {

    /**
     * The random suffix keeps separate runs from sharing the exchange.
     */
    private static final String EXCHANGE = "test.events." + UUID.randomUUID();
    private static CachingConnectionFactory connectionFactory;
    private static RabbitAdmin admin;
    private static Queue queue;

    @BeforeAll
    static void declare() {
        connectionFactory = new CachingConnectionFactory("127.0.0.1", 5672);
        admin = new RabbitAdmin(connectionFactory);
        // Not durable and not auto-deleted, so remove deletes it explicitly.
        TopicExchange exchange = new TopicExchange(EXCHANGE, false, false);
        admin.declareExchange(exchange);
        queue = new Queue(EXCHANGE + ".queue", false, false, false);
        admin.declareQueue(queue);
        // "#" matches any routing key, so log, boss log and app events all reach the one queue.
        admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with("#"));
    }

    @AfterAll
    static void remove() {
        admin.deleteQueue(queue.getName());
        admin.deleteExchange(EXCHANGE);
        connectionFactory.destroy();
    }

    private static JsonObject receive(RabbitTemplate template, String routingKey) {
        // Waits up to 10 s; a null message means nothing was published in that time.
        Message message = template.receive(queue.getName(), 10000);
        assertNotNull(message, "no message for " + routingKey);
        assertEquals(routingKey, message.getMessageProperties().getReceivedRoutingKey());
        return JsonParser.parseString(new String(message.getBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void publishesLogsBossLogsAndAppEvents() {
        try (ConfigurableApplicationContext context = HttpClientServiceTest.start("--system.name=shop",
                "--system.service.event.enable=true", "--system.service.event.rabbitmq.address=127.0.0.1:5672",
                "--system.service.event.rabbitmq.username=guest", "--system.service.event.rabbitmq.password=guest",
                "--system.service.event.rabbitmq.vhost=/", "--system.service.event.rabbitmq.exchage=" + EXCHANGE,
                "--system.service.event.worker=1")) {
            SimpleEventQueueService events = context.getBean(SimpleEventQueueService.class);
            RabbitTemplate template = new RabbitTemplate(connectionFactory);

            // A log event goes out under routing key system.log with systemName taken from
            // --system.name. Each publish is received before the next is sent, so the shared queue
            // is read in order.
            events.log(EventLevel.WARN, "disk", "almost full");
            JsonObject log = receive(template, "system.log");
            assertEquals("system.log", log.get("type").getAsString());
            assertEquals("shop", log.get("systemName").getAsString());
            assertEquals("WARN", log.get("level").getAsString());
            assertEquals("disk", log.get("title").getAsString());
            assertEquals("almost full", log.get("detail").getAsString());

            // The boss-log map is expected under payload.
            events.bossLog(Collections.singletonMap("amount", 5));
            assertEquals(5, receive(template, "system.bosslog").getAsJsonObject("payload").get("amount").getAsInt());

            Map<String, String> order = new HashMap<>();
            order.put("id", "o-1");
            // App events are routed as system name, dot, event name: "shop" and "paid" give
            // "shop.paid", which is also the type field.
            events.appEvent("paid", order);
            JsonObject paid = receive(template, "shop.paid");
            assertEquals("shop.paid", paid.get("type").getAsString());
            assertEquals("o-1", paid.getAsJsonObject("payload").get("id").getAsString());
        }
    }

    @Test
    void failedSendsAndFullQueueNeverThrow() {
        // The address points at port 1, where no broker is expected, and capacity=1 lets 20 events
        // overflow the queue. The test passes only if no call throws and the context closes.
        try (ConfigurableApplicationContext context = HttpClientServiceTest.start("--system.name=shop",
                "--system.service.event.enable=true", "--system.service.event.rabbitmq.address=127.0.0.1:1",
                "--system.service.event.rabbitmq.vhost=/", "--system.service.event.worker=1",
                "--system.service.event.capacity=1")) {
            SimpleEventQueueService events = context.getBean(SimpleEventQueueService.class);
            for (int i = 0; i < 20; i++) {
                events.appEvent("lost", i);
            }
        }
    }
}
