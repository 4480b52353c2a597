/*
 * Captures log events as an in-memory string, keeping only events logged on the thread that
 * created the appender. Each accepted event is formatted by a shared SimpleLayout through an inner
 * WriterAppender, and getLog returns everything written so far.
 */
package com.torrotix.commons.util.logging;

import java.io.StringWriter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

public class StringAppender extends AppenderSkeleton {
    /**
     * Shared by all instances; any layout set on this appender is not used when formatting events.
     */
    private static Layout simpleLayout = new SimpleLayout();
    private Thread thread;
    private WriterAppender appender;
    private StringWriter writer;

    public StringAppender() {
        thread = Thread.currentThread();
        writer = new StringWriter();
        appender = new WriterAppender(simpleLayout, writer);
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        // Events from other threads are dropped, so one thread's log can be captured while others
        // keep logging.
        if (thread.equals(Thread.currentThread())) {
            appender.append(event);
        }
    }

    @Override
    public void close() {
        appender.close();
    }

    /**
     * Still returns the captured text after close, since it reads the StringWriter directly.
     */
    public String getLog() {
        return writer.toString();
    }
}
