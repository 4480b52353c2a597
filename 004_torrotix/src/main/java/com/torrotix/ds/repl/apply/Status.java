/*
 * Holds a status code and a non-null reason, compared and hashed by both values.
 */
package com.torrotix.ds.repl.apply;

public class Status {
    public static final int STATUS_UNKNOWN = 999;

    private final int code;
    private final String reason;

    public Status(int code, String reason) {
        // Bounds codes to three digits; 99 or 1000 throw here, which keeps the fixed-width code in
        // ApplyResult.toText valid.
        if (code < 100 || code > 999) {
            throw new IllegalArgumentException("invalid code: " + code);
        }
        if (reason == null) {
            throw new NullPointerException();
        }
        this.code = code;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof Status) {
            Status rhs = (Status) obj;
            // Two statuses with the same code but different reasons are not equal.
            return code == rhs.code
                && reason.equals(rhs.reason);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 31;
        hash = 13 * hash + code;
        hash = 13 * hash + reason.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // A code of 404 with reason "missing" gives "404 missing".
        return code + " " + reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
