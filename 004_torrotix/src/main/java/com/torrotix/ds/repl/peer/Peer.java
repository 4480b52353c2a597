package com.torrotix.ds.repl.peer;

/**
 * Another server of the replication group: its base URL and the credentials used to read its
 * replication journal.
 */
public class Peer {

    private final String url;
    private final String user;
    private final String password;

    public Peer(String url, String user, String password) {
        if (url == null) {
            throw new NullPointerException();
        }
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return user + "@" + url;
    }
}
