package com.torrotix.air.net.jms;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The server's JMS connection: how it is made, started and stopped.
 */
public interface ConnectionStrategy {

    /**
     * Makes and starts the connection, and whatever it needs first.
     */
    public void start() throws Exception;

    /**
     * Closes the connection and stops what start started.
     */
    public void stop() throws Exception;

    /**
     * @return a new session on the started connection
     */
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException;
}
