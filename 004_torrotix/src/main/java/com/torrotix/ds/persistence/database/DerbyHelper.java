package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.log4j.Logger;

/**
 * Starts and stops the derby network server instance.
 */
public class DerbyHelper {

    // ===================================== CLASS VARIABLES ====================================== //

    private static final Logger logger = Logger.getLogger(DerbyHelper.class);

    // ====================================== INSTANCE DATA ======================================= //

    private final boolean isDerby;
    private final Integer derbyPort;
    private final String username;
    private final String password;
    private final String listenAddress;
    private String derbyHome;

    // ======================================================================================== //

    public DerbyHelper(Properties props) {
        isDerby = "derby".equalsIgnoreCase(props.getProperty("database.type"));
        // database.derby.port must be present and numeric even when Derby is not used.
        // Integer.parseInt throws otherwise.
        derbyPort = Integer.parseInt(props.getProperty("database.derby.port"));
        username = props.getProperty("hibernate.connection.username");
        listenAddress = props.getProperty("database.derby.listen.address", "localhost");

        // Derby's filesystem home can be configured, otherwise it defaults to var/db under the HA directory
        derbyHome = props.getProperty("database.derby.home");
        if (derbyHome == null) {
            derbyHome = new File(ServerLayoutService.getInstance().getHaDir(), "var/db").getAbsolutePath();
        }
        // This JVM-wide property is set even when the database is not Derby.
        System.setProperty("derby.system.home", derbyHome);

        try {
            // Decrypted once here. A decryption failure is rethrown without its original cause.
            password = CryptStringUtil.decrypt(props.getProperty("hibernate.connection.password"));
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to decrypt database password in initialization.");
        }
    }

    public void shutdown() throws Exception {
        if(isDerby) {
            logger.info("Shutting down Derby...");

            InetAddress derbyHost = InetAddress.getByName(listenAddress);
            NetworkServerControl control = new NetworkServerControl(derbyHost, derbyPort, username, password);
            control.shutdown(); // NetworkServerControl.shutdown() is an asynchronous call, hence the rest of the code

            logger.info("Waiting for Derby to shutdown...");
            // Polls once a second while Derby still answers, for at most about 60 seconds. After
            // that it carries on without error either way.
            for (int i = 0; i < 60 && isDerbyStarted(control) ; i++) {
                Thread.sleep(1000); // wait up to 60 seconds for shutdown
            }
            logger.info("The Derby instance on localhost:" + derbyPort + " is shut down");
        }
    }

    public void startup() throws Exception {
        if(isDerby) {
            logger.info("Starting Derby...");

            InetAddress derbyHost = InetAddress.getByName(listenAddress);
            NetworkServerControl control = new NetworkServerControl(derbyHost, derbyPort, username, password);
            control.start(null); // NetworkServerControl.start() is an asynchronous call, hence the rest of the code

            logger.info("Waiting for Derby to start...");
            // Polls once a second until Derby answers, for at most about 60 seconds. After that it
            // carries on without error either way.
            for (int i = 0; i < 60 && !isDerbyStarted(control); i++) {
                Thread.sleep(1000); // wait up to 60 seconds for bootup
            }
            logger.info("The Derby instance on localhost:" + derbyPort + " is started");
        }
    }

    // =============================== PRIVATE INSTANCE METHODS =================================== //

    private boolean isDerbyStarted(NetworkServerControl control) {
        boolean result = false;
        try {
            // Any exception from ping, including a login failure, reads as "not running".
            control.ping(); // throws if the server does not answer
            result = true;
        }
        catch (Exception e) {
             // fall through and return result
        }

        return result;
    }
}
