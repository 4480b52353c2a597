/*
 * Closeable source of apply results; read yields null when none remain.
 */
package com.torrotix.ds.repl.journal;

import com.torrotix.ds.repl.apply.ApplyResult;

import java.io.Closeable;
import java.io.IOException;

public abstract class ApplyResultJournalReader implements Closeable {
    public abstract ApplyResult read() throws IOException;
}
