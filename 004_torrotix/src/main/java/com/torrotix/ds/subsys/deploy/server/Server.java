package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

/**
 * Server record keyed by a generated UUID. All dates are epoch milliseconds. A ghostedDate of 0
 * marks the server as live, and ServerFactory filters on exactly that value.
 */
@Entity
@Table(name = "ds_server")
public class Server
        extends AbstractEntity<UUID>
        implements HasLastModified {
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************

    /**
     * The serial version UID for this class.
     */
    private static final long serialVersionUID = 1L;

    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************

    /**
     * The unique static identifier for this object.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * The created date.
     */
    @NotNull
    @Column(name = "created_date")
    private long createdDate;

    /**
     * The last modified date.
     */
    @NotNull
    @Column(name = "modified_date")
    private long modifiedDate;

    /**
     * The ghosted date.
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    /**
     * The server ID.
     */
    @NotNull
    @Column(name = "server_id")
    private ServerId serverId;

    /**
     * The URI of the server as a string.
     */
    @NotNull
    @Column(name = "server_uri")
    private String serverUri;

    /**
     * The X.509 certificate pinned to the server's public key.
     */
    @Lob
    @Column(name = "server_cert", length = 10000000)
    private String serverPinnedPublicKeyCertificate;

    /**
     * The modified date of the pinned server public key certificate.
     */
    @NotNull
    @Column(name = "server_cert_modified_date")
    private long serverPinnedPublicKeyCertificateModifiedDate;

    /**
     * The modified date of the pinned server public key.
     */
    @NotNull
    @Column(name = "server_pubkey_modified_date")
    private long serverPinnedPublicKeyModifiedDate;

    /**
     * The X.509 certificate pinned to the client's public key.
     */
    @Lob
    @Column(name = "client_cert", length = 10000000)
    private String clientPinnedPublicKeyCertificate;

    /**
     * The modified date of the pinned client public key certificate.
     */
    @NotNull
    @Column(name = "client_cert_modified_date")
    private long clientPinnedPublicKeyCertificateModifiedDate;

    /**
     * The modified date of the pinned client public key.
     */
    @NotNull
    @Column(name = "client_pubkey_modified_date")
    private long clientPinnedPublicKeyModifiedDate;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    Server() {
    }

    /**
     * createdDate is set here. modifiedDate, ghostedDate and the key dates stay 0, so a new server
     * counts as live.
     */
    public Server(ServerId serverId, URI uri) {
        this.id = IDGenerator.createID();
        this.createdDate = System.currentTimeMillis();
        // setUri validates the URI and throws IllegalArgumentException for a bad one, so an
        // invalid URI never yields an instance.
        setServerId(serverId);
        setUri(uri);
    }

    //**********************************************************************************************
    // min: AbstractEntity CONCRETE METHODS
    //**********************************************************************************************

    /**
     * Gets the ID.
     *
     * @return The ID.
     */
    @Override
    public UUID getId() {
        return this.id;
    }
    //**********************************************************************************************
    // min: AbstractEntity CONCRETE METHODS
    //**********************************************************************************************

    //**********************************************************************************************
    // min: HasLastModified IMPLEMENTATION
    //**********************************************************************************************

    /**
     * Gets the modified date.
     *
     * @return The modified date.
     */
    public long getModifiedDate() {
        // The same field backs getLastModified, so both accessors read and write the modified_date
        // column.
        return this.modifiedDate;
    }

    /**
     * Sets the modified date.
     *
     * @param modifiedDate The modified date.
     */
    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Gets the last modified date.
     *
     * @return The last modified date.
     */
    @Override
    public long getLastModified() {
        return getModifiedDate();
    }

    /**
     * Sets the last modified date.
     *
     * @param lastModified The last modified date.
     */
    @Override
    public void setLastModified(long lastModified) {
        setModifiedDate(lastModified);
    }
    //**********************************************************************************************
    // min: HasLastModified IMPLEMENTATION
    //**********************************************************************************************

    /**
     * Gets the created date.
     *
     * @return The created date.
     */
    public long getCreatedDate() {
        return this.createdDate;
    }

    /**
     * Sets the created date.
     *
     * @param createdDate The created date.
     */
    void setCreatedDate(long createdDate) {
        // Package-private, so the created date can only be changed from inside this package.
        this.createdDate = createdDate;
    }

    /**
     * Gets the ghosted date.
     *
     * @return The ghosted date.
     */
    public long getGhostedDate() {
        return ghostedDate;
    }

    /**
     * Sets the ghosted date.
     *
     * @param ghostedDate The ghosted date.
     */
    public void setGhostedDate(long ghostedDate) {
        // Any non-zero value hides this server from the ServerFactory lookups.
        this.ghostedDate = ghostedDate;
    }

    /**
     * Gets the server ID.
     *
     * @return The server ID.
     */
    public ServerId getServerId() {
        return serverId;
    }

    /**
     * Sets the server ID.
     *
     * @param serverId The server ID.
     */
    public void setServerId(ServerId serverId) {
        this.serverId = serverId;
    }

    /**
     * Gets this server's URI.
     *
     * @return This server's URI;
     */
    public URI getUri() {
        String uri = getServerUri();
        try {
            URI u = new URI(uri);
            // Lowercasing with Locale.US accepts "WSS" whatever the default locale is.
            // Turkish-style case rules would otherwise change the letters.
            String scheme = u.getScheme().toLowerCase(Locale.US);
            if (!scheme.equals("wss")) {
                throw new RuntimeException(String.format("invalid server URI: unsupported scheme: uri={%s}", uri));
            }
            String host = u.getHost();
            if (host == null || host.isEmpty()) {
                throw new RuntimeException(String.format("invalid server URI: missing host: uri={%s}", uri));
            }
            int port = u.getPort();
            // getPort returns -1 when no port is written. No default port is assumed for wss, so
            // the port must be explicit.
            if (port < 0) {
                throw new RuntimeException(String.format("invalid server URI: missing port: uri={%s}", uri));
            }
            String path = u.getPath();
            // Only an empty path or "/" is accepted. Any other path is rejected.
            if (path != null && !path.isEmpty() && !path.equals("/")) {
                throw new RuntimeException(String.format("invalid server URI: path is forbidden: uri={%s}", uri));
            }
            return u;
        } catch (URISyntaxException e) {
            throw new RuntimeException(String.format("invalid server URI: syntax error: uri={%s}", uri), e);
        }
    }

    /**
     * Sets this server's URI.
     *
     * @param uri This server's URI.
     */
    public void setUri(URI uri) {
        // Checks run in the order scheme, host, port, path, and the first failure stops the setter
        // before anything is stored.
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.toLowerCase(Locale.US).equals("wss")) {
            throw new IllegalArgumentException("URI scheme is not wss");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("URI host is required");
        }
        int port = uri.getPort();
        if (port < 0) {
            throw new IllegalArgumentException("URI port is required");
        }
        String path = uri.getPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            throw new IllegalArgumentException("URI path is forbidden");
        }
        // Stored in ASCII form, with non-ASCII characters percent-encoded, so getUri can parse the
        // stored string again.
        setServerUri(uri.toASCIIString());
    }

    /**
     * Gets the server's pinned public key pin.
     *
     * @return The pinned public key pin.
     */
    public PublicKeyPin getServerPublicKeyPin() {
        // Each call returns a new view over this server's own fields. Writes through it change the
        // server_* columns directly.
        return new ServerPublicKeyPin();
    }

    /**
     * Calculates the MD5 of this server's pinned public key fingerprint.
     *
     * @return The MD5 of this server's pinned public key fingerprint.
     * @throws CertificateException when the pinned public key certificate cannot be parsed
     */
    public String getServerPublicKeyFingerPrint()
            throws CertificateException {
        // Fingerprint of the certificate pinned to the server key. A certificate that cannot be
        // parsed raises CertificateException.
        PublicKeyPinHelper helper = new PublicKeyPinHelper(getServerPublicKeyPin(), true);
        return new X509CertificateHelper(helper.getCertificate()).getMD5PublicKeyFingerPrint();
    }

    /**
     * Gets the client's pinned public key pin.
     *
     * @return The pinned public key pin.
     */
    public PublicKeyPin getClientPublicKeyPin() {
        // Each call returns a new view over the client_* columns of this server.
        return new ClientPublicKeyPin();
    }

    /**
     * Calculates the MD5 of the client's pinned public key fingerprint.
     *
     * @return The MD5 of the client's pinned public key fingerprint.
     * @throws CertificateException when the pinned public key certificate cannot be parsed
     */
    public String getClientPublicKeyFingerPrint()
            throws CertificateException {
        // Same as the server fingerprint, but read from the client certificate columns.
        PublicKeyPinHelper helper = new PublicKeyPinHelper(getClientPublicKeyPin(), true);
        return new X509CertificateHelper(helper.getCertificate()).getMD5PublicKeyFingerPrint();
    }

    /**
     * Gets the modified date of this server's X.509 certificate pinned to its public key.
     *
     * @return The modified date of this server's X.509 certificate pinned to its public key.
     */
    long getServerPinnedPublicKeyCertificateModifiedDate() {
        return serverPinnedPublicKeyCertificateModifiedDate;
    }

    /**
     * Sets the modified date of this server's X.509 certificate pinned to its public key.
     *
     * @param serverPinnedPublicKeyCertificateModifiedDate The modified date of this server's X.509 certificate pinned
     *                                                     to its public key.
     */
    void setServerPinnedPublicKeyCertificateModifiedDate(long serverPinnedPublicKeyCertificateModifiedDate) {
        this.serverPinnedPublicKeyCertificateModifiedDate = serverPinnedPublicKeyCertificateModifiedDate;
    }

    /**
     * Gets the modified date of this server's pinned public key.
     *
     * @return The modified date of this server's pinned public key.
     */
    long getServerPinnedPublicKeyModifiedDate() {
        return serverPinnedPublicKeyModifiedDate;
    }

    /**
     * Sets the modified date of this server's pinned public key.
     *
     * @param serverPinnedPublicKeyModifiedDate The modified date of this server's pinned public key.
     */
    void setServerPinnedPublicKeyModifiedDate(long serverPinnedPublicKeyModifiedDate) {
        this.serverPinnedPublicKeyModifiedDate = serverPinnedPublicKeyModifiedDate;
    }

    /**
     * Gets this server's X.509 certificate pinned to its public key.
     *
     * @return This server's X.509 certificate pinned to its public key.
     */
    String getServerPinnedPublicKeyCertificate() {
        return serverPinnedPublicKeyCertificate;
    }

    /**
     * Sets this server's X.509 certificate pinned to its public key.
     *
     * @param serverPinnedPublicKeyCertificate This server's X.509 certificate pinned to its public key.
     */
    void setServerPinnedPublicKeyCertificate(String serverPinnedPublicKeyCertificate) {
        this.serverPinnedPublicKeyCertificate = serverPinnedPublicKeyCertificate;
    }

    /**
     * Gets the modified date of the X.509 certificate pinned to the client's public key.
     *
     * @return The modified date of the X.509 certificate pinned to the client's public key.
     */
    long getClientPinnedPublicKeyCertificateModifiedDate() {
        return clientPinnedPublicKeyCertificateModifiedDate;
    }

    /**
     * Sets the modified date of the X.509 certificate pinned to the client's public key.
     *
     * @param clientPinnedPublicKeyCertificateModifiedDate The modified date of the X.509 certificate pinned
     *                                                     to the client's public key.
     */
    void setClientPinnedPublicKeyCertificateModifiedDate(
            long clientPinnedPublicKeyCertificateModifiedDate) {
        this.clientPinnedPublicKeyCertificateModifiedDate = clientPinnedPublicKeyCertificateModifiedDate;
    }

    /**
     * Gets the modified date of the client's pinned public key.
     *
     * @return The modified date of the client's pinned public key.
     */
    long getClientPinnedPublicKeyModifiedDate() {
        return clientPinnedPublicKeyModifiedDate;
    }

    /**
     * Sets the modified date of the client's pinned public key.
     *
     * @param clientPinnedPublicKeyModifiedDate The modified date of the client's pinned public key.
     */
    void setClientPinnedPublicKeyModifiedDate(long clientPinnedPublicKeyModifiedDate) {
        this.clientPinnedPublicKeyModifiedDate = clientPinnedPublicKeyModifiedDate;
    }

    /**
     * Gets this server's X.509 certificate pinned to the client's public key.
     *
     * @return This server's X.509 certificate pinned to the client's public key.
     */
    String getClientPinnedPublicKeyCertificate() {
        return clientPinnedPublicKeyCertificate;
    }

    /**
     * Sets this server's X.509 certificate pinned to the client's public key.
     *
     * @param clientPinnedPublicKeyCertificate This server's X.509 certificate pinned to the client's public key.
     */
    void setClientPinnedPublicKeyCertificate(String clientPinnedPublicKeyCertificate) {
        this.clientPinnedPublicKeyCertificate = clientPinnedPublicKeyCertificate;
    }

    /**
     * Gets this server's URI.
     *
     * @return This server's URI as a string.
     */
    private String getServerUri() {
        // Returns the raw stored string with no validation. Outside callers use getUri, which
        // checks it.
        return serverUri;
    }

    /**
     * Sets this server's URI.
     *
     * @param serverUri This server's URI as a string.
     */
    private void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }

    //**********************************************************************************************
    // min: INNER CLASSES
    //**********************************************************************************************

    /**
     * Server public key pin implementation.
     */
    class ServerPublicKeyPin implements PublicKeyPin {
        /**
         * Non-static inner class bound to Server.this. It maps each PublicKeyPin accessor onto the
         * matching server_* field.
         */
        @Override
        public String getPinnedPublicKeyCertificate() {
            return Server.this.getServerPinnedPublicKeyCertificate();
        }

        @Override
        public void setPinnedPublicKeyCertificate(
                String pinnedPublicKeyCertificate) {
            Server.this.setServerPinnedPublicKeyCertificate(pinnedPublicKeyCertificate);
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            return Server.this.getServerPinnedPublicKeyModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyModifiedDate(
                long pinnedPublicKeyModifiedDate) {
            Server.this.setServerPinnedPublicKeyModifiedDate(pinnedPublicKeyModifiedDate);
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return Server.this.getServerPinnedPublicKeyCertificateModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(
                long pinnedPublicKeyCertificateModifiedDate) {
            Server.this.setServerPinnedPublicKeyCertificateModifiedDate(pinnedPublicKeyCertificateModifiedDate);
        }
    }

    /**
     * Client public key pin implementation.
     */
    class ClientPublicKeyPin implements PublicKeyPin {
        /**
         * Mirror of ServerPublicKeyPin, but mapped onto the client_* fields.
         */
        @Override
        public String getPinnedPublicKeyCertificate() {
            return Server.this.getClientPinnedPublicKeyCertificate();
        }

        @Override
        public void setPinnedPublicKeyCertificate(
                String pinnedPublicKeyCertificate) {
            Server.this.setClientPinnedPublicKeyCertificate(pinnedPublicKeyCertificate);
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            return Server.this.getClientPinnedPublicKeyModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyModifiedDate(
                long pinnedPublicKeyModifiedDate) {
            Server.this.setClientPinnedPublicKeyModifiedDate(pinnedPublicKeyModifiedDate);
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return Server.this.getClientPinnedPublicKeyCertificateModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(
                long pinnedPublicKeyCertificateModifiedDate) {
            Server.this.setClientPinnedPublicKeyCertificateModifiedDate(pinnedPublicKeyCertificateModifiedDate);
        }
    }

    //**********************************************************************************************
    // min: INNER CLASSES
    //**********************************************************************************************
}
