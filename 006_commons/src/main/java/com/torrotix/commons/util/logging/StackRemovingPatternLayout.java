/*
 * Claims to handle throwables itself, so appenders such as WriterAppender skip printing stack
 * traces.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.PatternLayout;

public class StackRemovingPatternLayout extends PatternLayout {
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean ignoresThrowable() {
        return false;
    }
}
