/*
 * Checked exception a DiffGenerator throws when it cannot build a diff; CompositeDiffGenerator
 * catches it and tries its next generator.
 */
package com.torrotix.ds.subsys.deploy.logs;

public class DiffGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DiffGenerationException(String string) {
        super(string);
    }

    public DiffGenerationException(String string, Exception e) {
        super(string, e);
    }

    public DiffGenerationException(Exception e) {
        super(e);
    }
}
