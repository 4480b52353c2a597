package com.torrotix.commons.util.unix;

/**
 * Owner, group and mode bits of a file. User and group may be null when they were not recorded.
 */
public class UnixPermissions {

    private final String user;
    private final String group;
    private final int mode;

    public UnixPermissions(String user, String group, int mode) {
        this.user = user;
        this.group = group;
        this.mode = mode;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    /**
     * The permission bits, e.g. 0755.
     */
    public int getMode() {
        return mode;
    }
}
