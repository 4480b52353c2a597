/*
 * Serves a section of the replication journal as UTF-8 plain text over HTTP GET. After the access
 * check and length validation, it returns a StreamingOutput that runs when the body is sent. That
 * method wraps the response stream in a 64 KiB buffered writer and passes a sink to the
 * replicator, which feeds it journal entries.
 */
package com.torrotix.ds.web.rest.repl;

import com.torrotix.ds.repl.Replicator;
import com.torrotix.ds.repl.ReplicatorLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("repl/repl-journal")
public class ReplicationJournalResource {
    private static MediaType type = new MediaType("text", "plain",
            Collections.singletonMap("charset", "utf-8"));

    @GET
    public Response getJournalSection(
            @QueryParam("offset") final int offset,
            @QueryParam("length") @DefaultValue("10") final int length,
            final @QueryParam("debug") boolean debug) {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // Lengths of -1 and above pass; -2 or lower yields 400 Bad Request.
        if (length < -1) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        final Replicator repl = ReplicatorLookup.get();
        // With no replicator, the response is an empty 204.
        if (repl == null) {
            return Response.noContent().build();
        }

        StreamingOutput output = new StreamingOutput() {
            public void write(OutputStream out)
                    throws IOException, WebApplicationException {
                final int size = 64*1024;
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"), size);
                CloseableSeqEntrySink sink;
                // debug=true picks the decoded listing, with a hex dump for data that is not a
                // request; otherwise each entry is written as its toText() form.
                if (debug) {
                    sink = new SeqEntrySinkDebug(writer);
                }
                else {
                    sink = new SeqEntrySinkText(writer);
                }
                try {
                    repl.getReplicationJournalSection(offset, length, sink);
                } finally {
                    // Closing the sink closes and flushes the writer, so buffered text reaches the
                    // client even when reading the journal throws.
                    sink.close();
                }
            }
        };

        return Response.ok(output).type(type).build();
    }
}
