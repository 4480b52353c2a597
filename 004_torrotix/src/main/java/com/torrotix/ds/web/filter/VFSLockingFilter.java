/*
 * Servlet filter that, before a write request reaches the chain, loads the VFS repository record
 * for the repository that the write targets. For a POST under /repo/<uuid>, the id is taken from
 * the path. For a PUT to /stage/<uuid>, the whole body is buffered and parsed as a JSON change
 * set, and the id comes from its repository field. Because reading the body consumes the stream,
 * the PUT is passed on as a wrapper that replays the buffered bytes. Every other request goes on
 * unchanged.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.vfs.common.ClientChangeSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VFSLockingFilter implements Filter {

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest)servletRequest;

        // Canonical UUID text: 8-4-4-4-12 hex digits in either case.
        final String uuidRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

        // Path info may be null, so it is defaulted to an empty string before the servlet path is
        // joined on.
        final String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
        final String method = request.getMethod();
        ServletRequest chainRequest = servletRequest;
        if ("POST".equals(method)) {
            // matches() must cover the whole path, and the trailing ".*" allows further segments.
            // For example, /repo/<uuid>/files qualifies.
            if ( path.startsWith("/repo") && path.matches("/repo/" + uuidRegex + ".*")) {
                //lock repository for every call to /repo/xxxx

                //intentional length of a random uuid
                String repoIdString = path.substring("/repo/".length(), "/repo/".length() + UUID.randomUUID().toString().length());

                //guaranteed to be length of a uuid
                UUID repoId = UUID.fromString(repoIdString);

                // The id is the 36 characters right after the 6-character "/repo/" prefix, which
                // the regex has already shown to be a UUID.
                DeployConfigFactory.getInstance().loadVFSRepoRecord(repoId);
            }
        } else if ("PUT".equals(method)) {
            // With no trailing pattern, a PUT must target exactly /stage/<uuid>.
            if ( path.startsWith("/stage") && path.matches("/stage/" + uuidRegex)) {
                //lock repo for each put in /stage

                //read the input stream and pass its bytes on, to support using it after we read it
                ServletInputStream is = request.getInputStream();
                // The whole body is copied into memory, because the container's input stream can
                // be read only once.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                IO.copy(is, os);
                final byte[] bytes = os.toByteArray();
                final ByteArrayInputStream body = new ByteArrayInputStream(bytes);
                // The wrapper serves the buffered bytes and reports finished once none remain. It
                // is always ready, and it rejects read listeners, so downstream code cannot read
                // it asynchronously.
                chainRequest = new HttpServletRequestWrapper(request) {
                    @Override
                    public ServletInputStream getInputStream() {
                        return new ServletInputStream() {
                            @Override
                            public int read() {
                                return body.read();
                            }

                            @Override
                            public int read(byte[] b, int off, int len) {
                                return body.read(b, off, len);
                            }

                            @Override
                            public boolean isFinished() {
                                return body.available() == 0;
                            }

                            @Override
                            public boolean isReady() {
                                return true;
                            }

                            @Override
                            public void setReadListener(ReadListener readListener) {
                                throw new UnsupportedOperationException();
                            }
                        };
                    }
                };

                try {
                    // The bytes are decoded with the platform default charset.
                    JSONObject json = new JSONObject(new String(bytes));
                    ClientChangeSet changeSet = ClientChangeSet.fromJSON(json);

                    String repoIdString = changeSet.getRepositoryId();

                    // Only JSONException is caught. An id that is not UUID text makes
                    // UUID.fromString throw, and the request then fails here.
                    UUID repoId = UUID.fromString(repoIdString);

                    DeployConfigFactory.getInstance().loadVFSRepoRecord(repoId);

                } catch (JSONException e) {
                    //body is not a JSON change set; ignore
                }
            }
        }

        // chainRequest is the replaying wrapper only for a matching /stage PUT; otherwise it is
        // the original request.
        filterChain.doFilter(chainRequest, servletResponse);
    }
    
    /**
     * No resources are held, so the lifecycle methods do nothing.
     */
    @Override
    public void destroy() {
        //noop

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //noop

    }
}
