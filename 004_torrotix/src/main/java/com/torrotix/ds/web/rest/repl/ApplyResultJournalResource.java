/*
 * Serves a section of the replicator's apply-result journal as UTF-8 plain text over HTTP GET. The
 * handler returns a StreamingOutput whose write method runs later, when the response body is sent.
 * That method wraps the response stream in a 64 KiB buffered UTF-8 writer, hands it to an
 * ApplyResultSinkText, and lets the replicator push result records into that sink.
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

@Path("repl/result-journal")
public class ApplyResultJournalResource {
    private static MediaType type = new MediaType("text", "plain",
            Collections.singletonMap("charset", "utf-8"));

    @GET
    public Response getJournalSection(
            @QueryParam("offset") final int offset,
            @QueryParam("length") @DefaultValue("10") final int length,
            final @QueryParam("debug") boolean debug) {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // Only -1 and larger pass; for example, length=-2 yields 400 Bad Request, and offset is
        // not range-checked here.
        if (length < -1) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        final Replicator repl = ReplicatorLookup.get();
        if (repl == null) {
            // With no replicator, the response is an empty 204 rather than an error.
            return Response.noContent().build();
        }

        StreamingOutput output = new StreamingOutput() {
            public void write(OutputStream out)
                    throws IOException, WebApplicationException {
                final int size = 64*1024;
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(out, "UTF-8"), size);
                ApplyResultSinkText sink = new ApplyResultSinkText(writer);
                try {
                    repl.getApplyResultJournalSection(offset, length, sink);
                } finally {
                    // Closing the sink closes the writer, which flushes buffered text to the
                    // client even when reading the journal throws.
                    sink.close();
                }
            }
        };

        return Response.ok(output).type(type).build();
    }
}
