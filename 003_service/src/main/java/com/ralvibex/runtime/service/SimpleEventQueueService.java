/*
 * Declares event publishing for levelled log records, bossLog payloads and typed application
 * events.
 */
package com.ralvibex.runtime.service;

public interface SimpleEventQueueService {
  enum EventLevel {
    INFO, WARN, ERROR, FATAL
  }

  public void log(EventLevel level, String title, String detail);

  public void bossLog(Object payload);

  public void appEvent(String type, Object payload);
}
