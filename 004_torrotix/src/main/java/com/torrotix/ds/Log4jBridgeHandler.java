package com.torrotix.ds;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Passes java.util.logging records to log4j, under the log4j logger "java.util.logging" followed
 * by the record's logger name (for example "java.util.logging.sun.net.www"), so that the
 * "java.util.logging" category of the log4j configuration governs them. Levels map as SEVERE to
 * ERROR, WARNING to WARN, INFO to INFO, CONFIG and FINE to DEBUG, and FINER and below to TRACE.
 */
public class Log4jBridgeHandler extends Handler {

    private static final String CATEGORY = "java.util.logging";

    public Log4jBridgeHandler() {
        // formats the message text and its parameters only; log4j lays out the rest
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null) {
            return;
        }
        String name = record.getLoggerName();
        Logger logger = Logger.getLogger(
            (name == null || name.length() == 0) ? CATEGORY : CATEGORY + "." + name);
        Level level = toLog4jLevel(record.getLevel());
        if (logger.isEnabledFor(level)) {
            logger.log(level, getFormatter().formatMessage(record), record.getThrown());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    static Level toLog4jLevel(java.util.logging.Level level) {
        int value = level.intValue();
        if (value >= java.util.logging.Level.SEVERE.intValue()) {
            return Level.ERROR;
        }
        if (value >= java.util.logging.Level.WARNING.intValue()) {
            return Level.WARN;
        }
        if (value >= java.util.logging.Level.INFO.intValue()) {
            return Level.INFO;
        }
        if (value >= java.util.logging.Level.FINE.intValue()) {
            return Level.DEBUG;
        }
        return Level.TRACE;
    }
}
