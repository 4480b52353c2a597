package com.torrotix.air.vc;

import java.io.Serializable;

/**
 * Names one version of a versioned object: its path with either a relative version (null or
 * below 1 meaning the latest) or a commit (the version current at that commit). In the string form
 * "&amp;" stands for "/", "path#3" names version 3, "path#c42" the version at commit 42 and a bare
 * path the latest version.
 */
public class Handle implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String COMMIT_PREFIX = "c";

    private final String path;
    private final Integer version;
    private final Long commit;

    public Handle(String handleString) {
        String handlePath = handleString;
        Integer handleVersion = Integer.valueOf(-1);
        Long handleCommit = null;
        int separator = handleString.lastIndexOf('#');
        if (separator >= 0) {
            handlePath = handleString.substring(0, separator);
            String suffix = handleString.substring(separator + 1);
            if (suffix.startsWith(COMMIT_PREFIX)) {
                handleVersion = null;
                handleCommit = Long.valueOf(suffix.substring(COMMIT_PREFIX.length()));
            }
            else {
                handleVersion = Integer.valueOf(suffix);
            }
        }
        this.path = normalize(handlePath);
        this.version = handleVersion;
        this.commit = handleCommit;
    }

    public Handle(String path, Integer version) {
        this.path = normalize(path);
        this.version = version;
        this.commit = null;
    }

    public Handle(String path, Long commit) {
        this.path = normalize(path);
        this.version = null;
        this.commit = commit;
    }

    /**
     * The handle of the version the object was read at.
     */
    public Handle(Persistent persistent) {
        this(persistent.getPersistenceData().getPath(),
                Integer.valueOf(persistent.getPersistenceData().getRelativeVersion()));
    }

    private static String normalize(String path) {
        return path.replace('&', '/');
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the relative version, -1 (or below 1) for the latest, null for a commit handle
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @return the commit, null for a version handle
     */
    public Long getCommit() {
        return commit;
    }

    boolean isLatest() {
        return commit == null && (version == null || version.intValue() < 1);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Handle) {
            result = toString().equals(obj.toString());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        String result;
        if (commit != null) {
            result = path + "#" + COMMIT_PREFIX + commit;
        }
        else if (isLatest()) {
            result = path + "#-1";
        }
        else {
            result = path + "#" + version;
        }
        return result;
    }
}
