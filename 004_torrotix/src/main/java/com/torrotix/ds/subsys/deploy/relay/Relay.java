/*
 * Hibernate entity for a deployment relay stored in ds_agent_relay, protected through a
 * SecurityResource passed to the superclass. The public constructor fills every required column
 * and stamps last contact with the current time, while the no-argument constructor exists for
 * Hibernate to load rows. Agent counts are not stored: Hibernate computes them by subquery against
 * ds_agent on each load. Name changes pass a control-character check and are mirrored onto the
 * security resource; description changes go through a permission assertion first.
 */
package com.torrotix.ds.subsys.deploy.relay;

import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Representation of the relay table
 */
@Entity
@Table(name = "ds_agent_relay")
public class Relay
        extends SecuredAbstractEntity<UUID> {


    private static final long serialVersionUID = 1L;


    /**
     * Persisted by name as a string, so renaming a constant breaks rows that hold the old value.
     */
    public enum RelayStatus {
        ONLINE,
        OFFLINE,
    }

    /**
     * Version numbers as component lists, read left to right: this one is 6.1, the recommended one
     * 6.2.1.1.
     */
    public static final List<Integer> MINIMUM_REQUIRED_VERSION = Collections.unmodifiableList(
            Arrays.asList(6, 1));

    public static final List<Integer> MINIMUM_RECOMMENDED_VERSION = Collections.unmodifiableList(
            Arrays.asList(6, 2, 1, 1));

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @NotNull
    @Column(name = "endpoint_id")
    @Length(max = 64)
    private String endpointId;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @NotNull
    @Column(name = "relay_version")
    @Length(max = 36)
    private String relayVersion;

    @NotNull
    @Column(name = "hostname")
    @Length(max = 255)
    private String hostname;

    @NotNull
    @Column(name = "relay_hostname")
    @Length(max = 255)
    private String relayHostname;

    @NotNull
    @Column(name = "jms_port")
    private int jmsPort;

    @NotNull
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private RelayStatus status;

    @NotNull
    @Column(name = "last_contact")
    private long lastContact;

    /**
     * Matches agents on this relay's endpoint_id, not its id, and skips ghosted agents
     * (ghosted_date other than 0); the value is only refreshed when the entity is reloaded.
     */
    @Formula("(select count(a.relay_id) from ds_agent a where a.relay_id = endpoint_id and a.ghosted_date = 0)")
    private int totalAgents;

    /**
     * Same agent set as totalAgents, further limited to the two listed last_status values.
     */
    @Formula("(select count(a.relay_id) from ds_agent a where a.relay_id = endpoint_id"
            + " and a.ghosted_date = 0"
            + " and a.last_status in ('ONLINE', 'UPGRADE_RECOMMND'))")
    private int onlineAgents;

    /**
     * Hibernate needs a no-argument constructor to instantiate loaded rows.
     */
    @SuppressWarnings("unused")
    private Relay() {}

    public Relay(SecurityResource secResource, String endpointId, String name,
            String version, RelayStatus status , String hostname,
            String relayHostname, int jmsPort) {
        super(secResource);
        setEndpointId(endpointId);
        setName(name);
        setRelayVerison(version);
        setStatus(status);
        setHostname(hostname);
        setRelayHostname(relayHostname);
        // Stamps lastContact with System.currentTimeMillis() so the not-null column is filled at
        // creation.
        setLastContact();
        setJmsPort(jmsPort);
    }

    /**
     * Case-sensitive exact match on the constant name: "ONLINE" gives ONLINE, while "online" or
     * null give null rather than throwing as valueOf would.
     */
    public static RelayStatus lookupRelayStatus(String status) {
        RelayStatus result = null;
        for (RelayStatus s : RelayStatus.values()) {
            if (s.name().equals(status)) {
                result = s;
                break;
            }
        }

        return result;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Checks the name for control characters before it is stored or copied to the security
        // resource.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        // Keeps the security resource's name in step with the relay name.
        this.getSecurityResource().setName(name);
    }

    public String getEndpointId() {
        return endpointId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Asserts the "Edit Basic Settings" permission for the change before the field is touched.
        this.assertFieldChange(this.description, description, "Edit Basic Settings");
        this.description = description;
    }

    public String getRelayVersion() {
        return relayVersion;
    }

    public void setRelayVerison(String relayVersion) {
        this.relayVersion = relayVersion;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getRelayHostname() {
        return relayHostname;
    }

    public void setRelayHostname(String relayHostname) {
        this.relayHostname = relayHostname;
    }

    public int getJmsPort() {
        return this.jmsPort;
    }

    public void setJmsPort(int port) {
        this.jmsPort = port;
    }

    public RelayStatus getStatus() {
        return status;
    }

    public void setStatus(RelayStatus status) {
        this.status = status;
    }

    public long getLastContact() {
        return this.lastContact;
    }

    public void setLastContact() {
        this.lastContact = System.currentTimeMillis();
    }

    public int getTotalAgents() {
        return totalAgents;
    }

    public int getOnlineAgents() {
        return onlineAgents;
    }

    /**
     * Private, so the endpoint id, which the agent-count formulas match on, is set only through
     * the constructor.
     */
    private void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    /**
     * Package-private overload for setting an explicit time; the public no-argument version always
     * uses the current clock.
     */
    void setLastContact(long lastContact) {
        this.lastContact = lastContact;
    }


}
