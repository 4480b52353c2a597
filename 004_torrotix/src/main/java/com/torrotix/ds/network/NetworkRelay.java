package com.torrotix.ds.network;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "ds_network_relay",
       uniqueConstraints = @UniqueConstraint(columnNames = "name"))

public class NetworkRelay extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -7513683712122639256L;

    /**
     * The entity ID.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * The unique name of the relay.
     */
    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;
    
    /**
     * Whether the configured ActiveMQ network connector should be set to active
     * or not.
     */
    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private boolean active;
    
   
    /**
     * The host to connect to.
     */
    @NotNull
    @Column(name = "host")
    @Length(max = 255)
    private String host;
    
    /**
     * The port to connect to
     */
    @NotNull
    @Column(name = "port")
    private int port;

    /**
     * Constructor for persistence.
     */
    private NetworkRelay() {
        id = IDGenerator.createID();
        active = false;
    }

    public NetworkRelay(String name, String host, int port) {
        this();
        setName(name);
        setHost(host);
        setPort(port);
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        name = StringUtil.trimToNull(name);
        if (StringUtil.isEmpty(name)) {
            throw new TranslatableException("Name is required.");
        }
        
        NetworkRelay duplicateCheck = getNetworkRelayFactory().getNetworkRelayForName(name);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException("The name '%s' is already in use.", name);
        }

        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Sets whether the ActiveMQ network connector should be set to active or
     * not.
     *
     * @param active true if the connector should be active, otherwise false.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    
    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        if (StringUtil.isEmpty(value)) {
            throw new IllegalArgumentException("Host is required.");
        }
        this.host = value;
        
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        if (port < 1 || port > ((1 << 16) - 1)) {
            throw new TranslatableException("Invalid port number: %s", port);
        }
        this.port = port;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.hibernate.AbstractEntity#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 17 + this.getClass().hashCode();
        hash = hash * 7 + getId().hashCode();
        return hash;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.hibernate.AbstractEntity#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof NetworkRelay) {
            NetworkRelay other = (NetworkRelay) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.hibernate.AbstractEntity#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
    
    /**
     * Gets the factory to use when working with this class.
     *
     * @return the factory that should be used when working with this
     *         class.
     */
    private NetworkRelayFactory getNetworkRelayFactory() {
        return FactoryLookup.getNetworkRelayFactory();
    }
    
}
