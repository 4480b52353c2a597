/*
 * Pulls journal entries from peers over HTTP, one peer per call in rotation. On the first call it
 * registers a username and password for every peer's host and port with the client wrapper. It
 * then sends a GET for the entries after the given id. A forward text reader parses the response
 * body, each entry goes to the sink, and the count is returned. start and stop go straight to the
 * wrapper.
 */
package com.torrotix.ds.repl.peer;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.repl.http.HttpClientWrapper;
import com.torrotix.ds.repl.journal.ReplicationJournalReader;
import com.torrotix.ds.repl.journal.ReplicationJournalReaderText;
import com.torrotix.sequencer.SeqEntry;
import com.torrotix.sequencer.SeqEntryResult;
import com.torrotix.sequencer.SeqEntrySink;
import com.torrotix.sequencer.SeqId;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;

public class PeerClientHttpClient extends PeerClient {
    private final HttpClientWrapper client;
    /**
     * A private copy, so later changes to the caller's list do not affect the rotation.
     */
    private final List<Peer> peers;
    private boolean credentialsInitialized;
    /**
     * Index of the peer for the next call; it wraps to 0 once it reaches the list size.
     */
    private int nextPeer;

    public PeerClientHttpClient(HttpClientWrapper client, List<Peer> peers) {
        peers = new ArrayList<>(peers);
        this.client = client;
        this.peers = peers;
    }

    /**
     * Round-robins between peers.
     */
    public synchronized SeqEntryResult getEntriesSince(SeqId id, SeqEntrySink sink) throws IOException {
        // Runs before the empty check, but with no peers it registers nothing.
        initCredentials();

        if (peers.isEmpty()) {
            return SeqEntryResult.createWithCount(0);
        }

        // With three peers, successive calls use indices 0, 1, 2, 0, and so on.
        if (nextPeer >= peers.size()) {
            nextPeer = 0;
        }
        Peer p = peers.get(nextPeer);
        nextPeer++;

        String url = buildUrl(p, id);

        HttpGet req = new HttpGet(url);
        HttpResponse res = client.execute(req);

        int n = 0;
        // Decodes the body with the charset from its content type, or UTF-8 when none is given.
        Reader in = getReader(res.getEntity());
        try {
            ReplicationJournalReader rd = new ReplicationJournalReaderText(in);
            SeqEntry e;
            // Reads until end of body; a parse error partway through propagates after earlier
            // entries have already reached the sink, and the body is still closed.
            while ((e = rd.read()) != null) {
                sink.add(e);
                n++;
            }
        }
        finally {
            in.close();
        }

        return SeqEntryResult.createWithCount(n);
    }

    @Override
    public void start() {
        client.start();
    }

    @Override
    public void stop() {
        client.stop();
    }

    /**
     * Registers credentials for all peers at once; if any peer URL fails, the flag stays false and
     * every peer is registered again on the next call.
     */
    private void initCredentials() throws IOException {
        if (!credentialsInitialized) {
            for (Peer p : peers) {
                URL u = new URL(p.getUrl());
                String host = u.getHost();

                int port = u.getPort();
                if (port == -1) {
                    String proto = u.getProtocol();
                    port = protoToPort(proto);
                }

                String user = p.getUser();
                String pass = p.getPassword();

                UsernamePasswordCredentials cred = new UsernamePasswordCredentials(user, pass);
                AuthScope scope = new AuthScope(host, port);

                client.addCredentials(scope, cred);
            }

            credentialsInitialized = true;
        }
    }

    private int protoToPort(String proto) {
        if ("http".equalsIgnoreCase(proto)) {
            return 80;
        }
        else if ("https".equalsIgnoreCase(proto)) {
            return 443;
        }
        else {
            // Any scheme other than http or https fails credential setup, and with it the fetch
            // call.
            throw new IllegalArgumentException("unknown protocol");
        }
    }

    private Reader getReader(HttpEntity entity) throws IOException {
        ContentType type = ContentType.getOrDefault(entity);
        Charset cs = type.getCharset();
        if (cs == null) {
            cs = IO.utf8();
        }
        return new InputStreamReader(entity.getContent(), cs);
    }

    private String buildUrl(Peer p, SeqId id) {
        String url = p.getUrl();
        if (!url.endsWith("/rest/repl/repl-journal")) {
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            url += "/rest/repl/repl-journal";
        }

        // The journal section starts at the given seq, so the first entry after id is asked for.
        int seq = 0;
        if (id != null) {
            seq = id.getSeq() + 1;
        }

        // Integer.MAX_VALUE as the length asks for every entry from the offset on.
        return url + "?offset=" + seq + "&length=" + Integer.MAX_VALUE;
    }
}
