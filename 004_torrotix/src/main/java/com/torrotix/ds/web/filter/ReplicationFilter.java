/*
 * Servlet filter that sends each write request on a replicatable path to the replicator and lets
 * every other request continue down the filter chain. doFilter replicates a request only when a
 * replicator is present, the path is replicatable, the request did not come from a replicator, and
 * the method is neither GET nor HEAD. doReplicate reads the body up to a size cap and copies the
 * headers not on the blacklist, the current user's id and all parameters into a new replicated
 * request. It then writes the replicator's filtered response back to the client. doPassThru seeds
 * the shared ID generator from the request for the length of the chain call, syncing the
 * replicator first when asked. init and destroy start and stop the looked-up replicator, and the
 * thread name carries the method, path and an (R) or (P) marker until doFilter's finally restores
 * it.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.repl.LimitExceededException;
import com.torrotix.ds.repl.ReplRequest;
import com.torrotix.ds.repl.ReplResponse;
import com.torrotix.ds.repl.Replicator;
import com.torrotix.ds.repl.ReplicatorLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.IDGeneratorSeeded;
import com.torrotix.persistence.IDGeneratorSeededCrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ReplicationFilter implements Filter {
  // Class Data
  private static final Logger log = Logger.getLogger(ReplicationFilter.class);
  /**
   * Cap on the request body, in bytes (131072); readBody throws LimitExceededException when a body
   * is larger.
   */
  private static final int BODY_LIMIT = 128 * 1024; // 128K

  private static final String COOKIE = "Cookie";
  private static final String CONTENT_LENGTH = "Content-Length";
  private static final String TRANSFER_ENCODING = "Transfer-Encoding";
  private static final String CONNECTION = "Connection";
  private static final String AUTHORIZATION = "Authorization";
  private static final String HOST = "Host";
  private static final String REFERER = "Referer";

  // Instance Data
  private final HeaderBlacklist blacklist;

  // Public

  public ReplicationFilter() {
    // Header names that are neither copied into the replicated request nor copied back from the
    // replicated response. Any incoming X-Repl-User is dropped here, so the only value sent is the
    // one doReplicate adds from the current user.
    this.blacklist = new HeaderBlacklist(
        "X-Repl-ID-Seed",
        "X-Repl-Replicated",
        "X-Repl-Secret",
        "X-Repl-User",
        COOKIE,
        CONTENT_LENGTH,
        TRANSFER_ENCODING,
        CONNECTION,
        AUTHORIZATION,
        HOST,
        REFERER
        );
  }

  @Override
  public void init(final FilterConfig filterConfig) throws ServletException {
    if (log.isDebugEnabled()) { log.debug("init"); }
    final Replicator replicator = ReplicatorLookup.get();
    if (replicator != null) {
      replicator.start();
    }
  }

  @Override
  public void destroy() {
    if (log.isDebugEnabled()) { log.debug("destroy"); }

    final Replicator replicator = ReplicatorLookup.get();
    if (replicator != null) {
      replicator.stop();
    }
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response,
      final FilterChain chain) throws IOException, ServletException {
    // check to see if replication is enabled

    final HttpServletRequest sreq = (HttpServletRequest) request;
    final HttpServletResponse sres = (HttpServletResponse) response;
    final Thread thread = Thread.currentThread();
    final String oldThreadName = thread.getName();

    try {
      final String method = sreq.getMethod();
      final String path = sreq.getRequestURI();
      thread.setName(thread.getName() + ": " + method + " " + path);
     final Replicator replicator = ReplicatorLookup.get();
      final boolean replicatablePath = (replicator != null && replicator.isPathReplicatable(path));
      final boolean fromReplicator = ReplHeaderUtil.isFromReplicator(sreq);
      // Example: a client POST to a replicatable path is replicated. The same POST carrying the
      // replicator marker passes through without a sync. A client GET on that path passes through
      // with a sync.
      final boolean replicate = (replicatablePath
        && (!fromReplicator)
        && (!(method.equals("GET") || method.equals("HEAD"))));

      if (replicate && replicator != null) {
        // replicate
        thread.setName(thread.getName() + " (R)");
        try {
          // An oversized body becomes a 400 response. Any other failure, including
          // InterruptedException, is wrapped in a ServletException.
          doReplicate(sreq, sres);
        } catch (LimitExceededException e) {
          // Request too large
          sres.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request too large to replicate");
        } catch (Exception e) {
          // internal error
          throw new ServletException(e);
        }
      }
      else {
        // pass-thru original
        thread.setName(thread.getName() + " (P)");
        // Sync is requested only for client requests on replicatable paths that were not
        // replicated, which here means GET and HEAD, or any request when there is no replicator.
        final boolean doSync = (replicatablePath && (!fromReplicator));
        doPassThru(request, response, chain, doSync);
      }
    }
    finally {
      // Pool threads are reused, so the tagged name must not outlive this request.
      thread.setName(oldThreadName);
    }
  }

  // Private

  private void doReplicate(final HttpServletRequest sreq, final HttpServletResponse sres)
      throws IOException, InterruptedException {
    final String method = sreq.getMethod();
    final String path = sreq.getRequestURI();
    // The body is read before anything else is built, so an oversized request fails early; an
    // empty body yields null.
    final byte[] body = readBody(sreq.getInputStream());

    // new transient request

    final ReplRequest rreq = new ReplRequest(UUID.randomUUID(), method, path);
    rreq.setBody(body);

    // copy headers to the transient request

    for (final String n : getHeaderNames(sreq)) {
      if (blacklist.isRejected(n)) {
        continue;
      }
      for (final String v : getHeaders(sreq, n)) {
        rreq.addHeader(n, v);
      }
    }
    // add user header
    rreq.addHeader("X-Repl-User", UserLookup.getUser().getId());

    // copy params to the transient request

    for (final String n : getParameterNames(sreq)) {
      for (final String v : sreq.getParameterValues(n)) {
        rreq.addParam(n, v);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("replicating");
      log.debug("method: " + method);
      log.debug("path: " + path);
      for (final String n : getHeaderNames(sreq)) {
        // credential headers are masked
        final boolean sensitive = COOKIE.equalsIgnoreCase(n)
            || "Authorization".equalsIgnoreCase(n)
            || "X-Repl-Secret".equalsIgnoreCase(n);
        for (final String v : getHeaders(sreq, n)) {
          if (log.isDebugEnabled()) { log.debug("header: " + n + ": " + (sensitive ? "****" : v)); }
        }
      }
      for (final String n : getParameterNames(sreq)) {
        for (final String v : sreq.getParameterValues(n)) {
          log.debug("param: " + n + "=" + v);
        }
      }
      // Binary bodies are logged as dots instead of raw bytes.
      log.debug("body: " + (body == null ? "" : toAscii(body, 0, body.length)));
    }

    // replicate the request

    final Replicator repl = ReplicatorLookup.get();

    final ReplResponse rres = repl.replicate(rreq);
    if (log.isDebugEnabled()) { log.debug("replicated"); }

    // copy transient response to original

    rres.filterHeaders(blacklist);
    rres.reply(sres);
    if (log.isDebugEnabled()) { log.debug("reply complete"); }
  }

  private void doPassThru(final ServletRequest request, final ServletResponse response,
      final FilterChain chain, final boolean syncReplicator) throws IOException, ServletException {
    if (log.isDebugEnabled()) { log.debug("pass-thru"); }

    IDGeneratorSeeded gen = null;
    final HttpServletRequest sreq = (HttpServletRequest) request;

    // A seed is present only when the request carries one; without it the generator is left
    // untouched.
    final UUID seed = ReplHeaderUtil.getIdSeed(sreq);

    if (seed != null) {
      gen = getGenerator();
      if (gen != null) {
        if (log.isDebugEnabled()) { log.debug("setting seed " + seed); }
        // IDs generated while the chain handles this request then derive from the seed sent with
        // it.
        gen.setSeed(seed);
      }
    }
    try {
      if (syncReplicator) {
        final Replicator repl = ReplicatorLookup.get();
        if (repl != null) {
          repl.sync();
        }
      }

      chain.doFilter(request, response);
    }
    finally {
      // The generator is shared by all requests, so it is reset even when the chain throws, and
      // the seed does not carry into later requests.
      if (gen != null) {
        gen.reset();
      }
    }
  }

  private IDGeneratorSeeded getGenerator() {
    final IDGenerator gen;
    // Locking on the class stops two threads from each installing a generator when none exists
    // yet. Whoever sees none installs a seeded crypto generator and returns it.
    synchronized (IDGenerator.class) {
      gen = IDGenerator.getInstance();
      if (gen == null) {
        final IDGeneratorSeededCrypto g = new IDGeneratorSeededCrypto();
        IDGenerator.setInstance(g);
        return g;
      }
    }
    // A generator that is installed but not seeded yields null, and the request's seed is then
    // ignored.
    if (gen instanceof IDGeneratorSeeded) {
      return (IDGeneratorSeeded) gen;
    }
    return null;
  }

  private byte[] readBody(final InputStream in) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    final byte[] buf = new byte[8192];
    int total = 0;
    int n;

    // Reading goes on past the cap, so the stream is drained and total counts every byte, but only
    // chunks that keep total at or under the cap are stored. Example: a 200000-byte body stores
    // data until total passes 131072, then throws after the end of the stream.
    while ((n = in.read(buf)) != -1) {
      total += n;

      if (total <= BODY_LIMIT) {
        out.write(buf, 0, n);
      }
    }

    if (total > BODY_LIMIT) {
      throw new LimitExceededException();
    }

    if (out.size() == 0) {
      return null;
    }

    return out.toByteArray();
  }

  private String toAscii(final byte[] data, final int off, final int len) {
    final StringBuilder sb = new StringBuilder();
    for (int i = off; i < len; i++) {
      final byte b = data[i];
      // Printable ASCII, tab, LF and CR are kept. Bytes of 0x80 and above are negative as Java
      // bytes, so they fail the range test and print as dots.
      if ((b >= 0x20 && b < 0x7F) || b == 0x0A || b == 0x0D || b == 0x09) {
        sb.append((char) b);
      }
      else {
        sb.append('.');
      }
    }
    return sb.toString();
  }

  private List<String> getHeaderNames(final HttpServletRequest req) {
    // The enumeration is copied into a list so it can be used in for-each loops.
    return Collections.list(req.getHeaderNames());
  }

  private List<String> getParameterNames(final HttpServletRequest req) {
    return Collections.list(req.getParameterNames());
  }

  private List<String> getHeaders(final HttpServletRequest req, final String name) {
    return Collections.list(req.getHeaders(name));
  }
}
