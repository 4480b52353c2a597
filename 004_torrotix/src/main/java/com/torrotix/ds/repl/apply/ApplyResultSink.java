/*
 * Receives each ApplyResult; add may fail with IOException.
 */
package com.torrotix.ds.repl.apply;

import java.io.IOException;

public interface ApplyResultSink {
    void add(ApplyResult result) throws IOException;
}
