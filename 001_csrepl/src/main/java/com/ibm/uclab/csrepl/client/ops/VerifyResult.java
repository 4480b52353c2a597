package com.ibm.uclab.csrepl.client.ops;

/**
 * Whether a file on disk matches its metadata; when not, a short message and an optional detail.
 */
public class VerifyResult {

    private final String path;
    private final String message;
    private final String detail;

    private VerifyResult(String path, String message, String detail) {
        this.path = path;
        this.message = message;
        this.detail = detail;
    }

    static VerifyResult ok(String path) {
        return new VerifyResult(path, null, null);
    }

    static VerifyResult failed(String path, String message, String detail) {
        return new VerifyResult(path, message, detail);
    }

    public boolean isOK() {
        return message == null;
    }

    public String getPath() {
        return path;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }
}
