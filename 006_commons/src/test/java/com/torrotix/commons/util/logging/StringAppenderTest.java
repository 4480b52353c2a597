/*
 * Checks that a StringAppender attached to a logger keeps only the events logged on the thread
 * that created it, written in the form "LEVEL - message".
 */
package com.torrotix.commons.util.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class StringAppenderTest {

    @Test
    public void keepsOnlyItsOwnThreadsEvents() throws InterruptedException {
        final Logger logger = Logger.getLogger("StringAppenderTest");
        logger.setLevel(Level.INFO);
        StringAppender appender = new StringAppender();
        logger.addAppender(appender);
        try {
            logger.info("from the creating thread");
            Thread other = new Thread() {
                @Override
                public void run() {
                    logger.info("from another thread");
                }
            };
            // join() makes sure the other thread has logged before the assertions run, so the
            // missing text shows filtering and not timing.
            other.start();
            other.join();
        }
        finally {
            // Removed in finally so that the appender does not stay on the named logger, which is
            // shared across the JVM.
            logger.removeAppender(appender);
        }

        String log = appender.getLog();
        assertTrue(log, log.contains("INFO - from the creating thread"));
        assertFalse(log, log.contains("from another thread"));
    }
}
