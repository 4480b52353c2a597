package com.torrotix.air.agent.install.ssh;

/**
 * Who to log in as over SSH: with a password, or with the server user's own private key
 * (~/.ssh/id_rsa or ~/.ssh/id_dsa, without a passphrase) when no password is given.
 */
public class SshCredentials {

    public static enum AuthenticationType {
        PASSWORD,
        PUBLICKEY
    }

    private final String username;
    private final String password;
    private final AuthenticationType authType;

    /**
     * Public key credentials.
     */
    public SshCredentials(String username) {
        this.username = username;
        this.password = null;
        this.authType = AuthenticationType.PUBLICKEY;
    }

    /**
     * Password credentials.
     */
    public SshCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        this.authType = AuthenticationType.PASSWORD;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public AuthenticationType getAuthType() {
        return authType;
    }
}
