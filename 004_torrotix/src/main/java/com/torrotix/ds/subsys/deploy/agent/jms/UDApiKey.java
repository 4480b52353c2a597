/*
 * Persistent record of an API key owned by a security user. The secret bytes are stored only as
 * encrypted text: the constructor Base64-encodes the secret and then encrypts it, and getSecretKey
 * undoes both steps in reverse order. Disabled and expiration are plain state fields; this class
 * only sets and reports them.
 */
package com.torrotix.ds.subsys.deploy.agent.jms;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The unique constraint on apikey lets lookups by key value expect at most one row.
 */
@Entity
@Table(name = "ds_apikey",
uniqueConstraints={
        @UniqueConstraint(columnNames={"apikey"})
    }
)
public class UDApiKey extends AbstractEntity<UUID> {
    private static final Logger log = Logger.getLogger(UDApiKey.class);

    private static final long serialVersionUID = 1L;

    // The id is assigned in Java when the object is built, so it is known before the entity is
    // saved.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = "apikey")
    @Length(max = 64)
    private String apiKey;

    @Column(name = "secretkey")
    @Length(max = 255)
    private String secretKey;

    @ManyToOne
    @JoinColumn(name = "sec_user_id")
    private SecurityUser user;

    @Column(name = "disabled")
    @Type(type = "yes_no")
    private boolean disabled = false;

    // Creation time in epoch milliseconds, taken when the object is constructed.
    @Column(name = "date_created")
    private long dateCreated = new Date().getTime();

    // Zero is the initial value, and nothing in this class changes it.
    @Column(name = "expiration")
    private long expiration = 0;

    // No-argument constructor that JPA needs in order to instantiate rows loaded from the
    // database.
    protected UDApiKey() {
        // Nothing to do
    }

    public UDApiKey(String apiKey, byte[] secKey, SecurityUser user) throws GeneralSecurityException {
        // These asserts are checked only when the JVM runs with assertions enabled.
        assert apiKey != null;
        assert secKey != null;
        assert user != null;

        this.user = user;
        this.apiKey = apiKey;

        // Encoding comes first so that the encryption step works on text. getSecretKey must
        // decrypt first and then decode.
        String secKeyS = new Base64Codec().encodeToString(secKey);
        secKeyS = CryptStringUtil.encrypt(secKeyS);
        this.secretKey = secKeyS;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getApiKey() {
        return apiKey;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getExpiration() {
        return expiration;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void disable() {
        disabled = true;
    }

    public void enable() {
        disabled = false;
    }

    public SecurityUser getUser() {
        return user;
    }

    /**
     * Get the decrypted secret key bytes for this API key.
     */
    public byte[] getSecretKey() throws GeneralSecurityException {
        // Reverses the constructor: decrypts the stored column, then Base64-decodes the result
        // back to bytes.
        return new Base64Codec().decodeFromString(CryptStringUtil.decrypt(secretKey));
    }
}
