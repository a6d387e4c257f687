/*
 * Publishes events to a RabbitMQ exchange without making callers wait. Each public call builds an
 * Event, and sendCore hands a send task to a fixed-size thread pool whose bounded queue holds
 * pending sends. A worker serializes the event to JSON with Gson and sends the UTF-8 bytes, using
 * the event type as the routing key. When the queue is full, the event is dropped and the loss is
 * only logged. destroy drains the pool for up to 30 seconds before it closes the broker
 * connections.
 */
package com.ralvibex.runtime.service.internal;

import com.google.gson.Gson;
import com.ralvibex.runtime.service.SimpleEventQueueService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.DisposableBean;

public class DefaultEventQueueService implements SimpleEventQueueService, DisposableBean {
  private final Logger logger = LoggerFactory.getLogger(DefaultEventQueueService.class);
  private Gson gson = new Gson();
  private String systemName;
  private CachingConnectionFactory connectionFactory;
  private AmqpTemplate amqpTemplate;
  private String exchange;
  private BlockingQueue<Runnable> arrayBlockingQueue;
  private ThreadPoolExecutor executor;

  public DefaultEventQueueService(String systemName, String address, String username, String password, String vhost,
      String exchange, int numWorker, int cacheCapacity) {
    connectionFactory = new CachingConnectionFactory();
    connectionFactory.setAddresses(address);
    connectionFactory.setUsername(username);
    connectionFactory.setPassword(password);
    connectionFactory.setVirtualHost(vhost);
    connectionFactory.setPublisherConfirms(true);
    amqpTemplate = new RabbitTemplate(connectionFactory);

    this.systemName = systemName;
    this.exchange = exchange;

    arrayBlockingQueue = new ArrayBlockingQueue<Runnable>(cacheCapacity);
    // Core and maximum size are both numWorker, so the pool never grows past that count. With 2
    // workers and capacity 10000, once 2 tasks are running and 10000 are waiting, the next execute
    // throws RejectedExecutionException.
    executor = new ThreadPoolExecutor(numWorker, numWorker, 1, TimeUnit.HOURS, arrayBlockingQueue);
  }

  /**
   * Lets the queued events go out, then stops the workers and closes the broker connections.
   */
  @Override
  public void destroy() throws InterruptedException {
    executor.shutdown();
    // The wait is capped at 30 seconds. The connection factory is closed afterwards whether or not
    // every queued task has finished.
    executor.awaitTermination(30, TimeUnit.SECONDS);
    connectionFactory.destroy();
  }

  @Override
  public void log(EventLevel level, String title, String detail) {
    LogEvent event = new LogEvent();
    event.setDetail(detail);
    // level must be non-null, because name() is called before anything is queued. It produces
    // strings such as WARN.
    event.setLevel(level.name());
    event.setSystemName(systemName);
    event.setTitle(title);
    sendCore(event);
  }

  @Override
  public void bossLog(Object payload) {
    // The type is the fixed key system.bosslog. Unlike appEvent, it is not prefixed with the
    // system name.
    sendCore(new AppEvent("system.bosslog", payload));
  }

  @Override
  public void appEvent(String type, Object payload) {
    // The routing key joins the system name and the type with a dot. For example, billing and
    // order.paid give billing.order.paid.
    sendCore(new AppEvent(systemName + "." + type, payload));
  }

  private void sendCore(Event event) {
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // Gson includes fields inherited from Event. A LogEvent's JSON therefore carries type,
            // systemName, level, title and detail, and an AppEvent's carries type and payload.
            amqpTemplate.convertAndSend(exchange, event.getType(), gson.toJson(event).getBytes("utf-8"));
          } catch (Exception e) {
            // A failure during serialization or send loses the event. Nothing retries it; the
            // failure is only logged.
            logger.warn("发送事件失败:{}", event);
          }
        }
      });
    }
    // 执行队列已经满了
    catch (RejectedExecutionException e) {
      logger.info("事件记录队列已满,该消息被丢弃！");
    } catch (Exception e) {
      logger.warn("发送消息失败", e);
    }
  }

  /**
   * type serves two purposes: it is the AMQP routing key, and it is a field in the JSON body.
   */
  public static abstract class Event {
    private String type;

    public String getType() {
      return type;
    }

    public Event(String type) {
      this.type = type;
    }
  }

  public static class AppEvent extends Event {
    private Object payload;

    public AppEvent(String type, Object payload) {
      super(type);
      this.payload = payload;
    }

    public Object getPayload() {
      return this.payload;
    }
  }

  /**
   * Every log record uses the fixed type system.log, so all of them share one routing key.
   */
  public static class LogEvent extends Event {
    private String systemName;
    private String level;
    private String title;
    private String detail;

    public LogEvent() {
      super("system.log");
    }

    public String getSystemName() {
      return systemName;
    }

    public void setSystemName(String systemName) {
      this.systemName = systemName;
    }

    public String getLevel() {
      return level;
    }

    public void setLevel(String level) {
      this.level = level;
    }

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public String getDetail() {
      return detail;
    }

    public void setDetail(String detail) {
      this.detail = detail;
    }
  }
}
