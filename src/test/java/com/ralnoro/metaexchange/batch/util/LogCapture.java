/*
 * Provides a Log4j 2 appender that registers a logger of its own at the given level and records
 * each event as its level, a space and the formatted message. The logger is set not to pass events
 * to its parents, so only this appender sees them. The static counter in the name keeps two
 * captures from sharing a logger configuration.
 */
package com.ralnoro.metaexchange.batch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Test helper: a new logger of its own whose events are kept as "LEVEL message" lines.
 */
public class LogCapture extends AbstractAppender {
    private static final AtomicInteger COUNT = new AtomicInteger();
    public final List<String> lines = new ArrayList<>();
    public final Logger logger;

    public LogCapture(String prefix, Level level) {
        // The filter and layout are null and ignoreExceptions is true. The name is prefix plus the
        // next counter value, for example loader1, then loader2.
        super(prefix + COUNT.incrementAndGet(), null, null, true, Property.EMPTY_ARRAY);
        String name = getName();
        // The appender is started before it is attached, since Log4j does not deliver events to an
        // appender that is not started.
        start();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = new LoggerConfig(name, level, false);
        loggerConfig.addAppender(this, level, null);
        config.addLogger(name, loggerConfig);
        ctx.updateLoggers();
        logger = ctx.getLogger(name);
    }

    @Override
    public synchronized void append(LogEvent event) {
        lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
    }

    public synchronized boolean contains(String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }
}
