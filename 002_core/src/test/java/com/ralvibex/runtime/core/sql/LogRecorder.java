/*
 * Captures in memory the formatted messages sent to one class's logback logger, so tests can
 * assert on log text.
 */
package com.ralvibex.runtime.core.sql;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Keeps the messages that one class logs, whatever the console's encoding.
 */
class LogRecorder {

    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    LogRecorder(Class<?> loggerClass) {
        // An unstarted logback appender ignores events, so it is started before it is attached.
        appender.start();
        ((Logger) LoggerFactory.getLogger(loggerClass)).addAppender(appender);
    }

    List<String> messages() {
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }
}
