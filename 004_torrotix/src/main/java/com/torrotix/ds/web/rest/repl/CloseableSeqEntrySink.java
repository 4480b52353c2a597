/*
 * Lets callers close whichever sequence-entry sink they pick through one type.
 */
package com.torrotix.ds.web.rest.repl;

import com.torrotix.sequencer.SeqEntrySink;

import java.io.Closeable;

interface CloseableSeqEntrySink extends SeqEntrySink, Closeable {
}
