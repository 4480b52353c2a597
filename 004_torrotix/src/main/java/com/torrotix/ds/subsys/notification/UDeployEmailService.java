/*
 * Mail service whose getters read each connection setting from SystemConfiguration on every call
 * instead of returning the constructor arguments. Values read through these getters therefore
 * reflect the current system configuration without building a new service.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.ds.subsys.system.SystemConfiguration;

public class UDeployEmailService extends EmailService {

    public UDeployEmailService(String host, int port, String sender, String userName, String password, boolean useTls, int readTimeout, int connectionTimeout, int writeTimeout) throws NotificationException {
        // The constructor arguments go straight to the superclass; the getters below never read
        // them.
        super(host, port, sender, userName, password, useTls, null, readTimeout, connectionTimeout, writeTimeout);
    }

    public String getHost() {
        return SystemConfiguration.getInstance().getDeployMailHost();
    }

    public int getPort() {
        // Wraps the configured value in a Long and narrows it with intValue, so a value outside
        // int range keeps only its low 32 bits.
        return new Long(SystemConfiguration.getInstance().getDeployMailPort()).intValue();
    }

    public String getSender() {
        return SystemConfiguration.getInstance().getDeployMailSender();
    }

    public String getUserName() {
        return SystemConfiguration.getInstance().getDeployMailUsername();
    }

    public String getPassword() {
        // Returns the password in decrypted form, not as it is stored in configuration.
        return SystemConfiguration.getInstance().getDecryptedDeployMailPassword();
    }

    public boolean isUseTls() {
        return SystemConfiguration.getInstance().getDeployMailSecure();
    }

    public int getConnectionTimeout() {
        return SystemConfiguration.getInstance().getDeployMailConnectionTimeout();
    }

    public int getReadTimeout() {
        return SystemConfiguration.getInstance().getDeployMailReadTimeout();
    }

    public int getWriteTimeout() {
        return SystemConfiguration.getInstance().getDeployMailWriteTimeout();
    }
}
