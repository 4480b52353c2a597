package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.securedata.BadBase64DataException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.agent.AgentVersionHelper;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKey;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.net.URI;
import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Represents a concrete agent instance. Each agent has a logical name and
 * impersonation settings.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name="ds_agent", uniqueConstraints =
    @UniqueConstraint(columnNames={"name", "ghosted_date"}))
public class Agent extends SecuredAbstractEntity<UUID> implements Comparable<Agent>, Taggable {

    private static final long serialVersionUID = 2349857943851L;

    public static Integer[] MINIMUM_REQUIRED_VERSION = {4, 8, 5};
    public static Integer[] MINIMUM_RECOMMENDED_VERSION = {6, 1, 0, 2};

    public static enum AgentStatus {
      CONNECTING, ONLINE, UPGRADE_RECOMMND, UPGRADE_REQUIRED, ERROR, OFFLINE, INSTALLABLE
    }

    // OFFLINE and INSTALLABLE are the only statuses that do not count as connected.
    public static AgentStatus[] CONNECTED_STATUSES = {
      AgentStatus.CONNECTING, AgentStatus.ONLINE, AgentStatus.UPGRADE_RECOMMND,
      AgentStatus.UPGRADE_REQUIRED, AgentStatus.ERROR
    };

    // UPGRADE_RECOMMND still counts as fully functional, but UPGRADE_REQUIRED does not.
    public static AgentStatus[] FULLY_FUNCTIONAL_STATUSES = {
        AgentStatus.ONLINE, AgentStatus.UPGRADE_RECOMMND
      };

    /**
     * How the server talks to an agent: over JMS, or over the agent web socket.
     */
    public static enum CommunicationType {
        JMS, WEB;

        public void setCommMode(Agent agent) {
            agent.commWebMode = (this == WEB);
        }
    }

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name="name")
    @Length(max=255)
    private String name;

    @NotNull
    @Column(name="active")
    @Type(type="yes_no")
    private Boolean active = true;

    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    @Column(name="description")
    @Length(max=255)
    private String description;

    @Lob
    @Column(name="error_data")
    private String errorData;

    @Column(name="endpoint_id")
    @Length(max = 64)
    private String endpointId;

    @Column(name="relay_id")
    @Length(max = 64)
    private String relayId;

    @Column(name="agent_version")
    @Length(max = 32)
    private String agentVersion;

    @Column(name="last_status")
    @Enumerated(EnumType.STRING)
    private AgentStatus status;

    @Column(name="working_directory")
    @Length(max = 255)
    private String workingDirectory;

    @Column(name="impersonation_user")
    @Length(max = 255)
    private String impersonationUser;

    @Column(name="impersonation_password")
    @Length(max = 255)
    private String impersonationPassword;

    @Column(name="impersonation_group")
    @Length(max = 255)
    private String impersonationGroup;

    @Column(name="impersonation_sudo")
    @Type(type="yes_no")
    private Boolean impersonationSudo = false;

    @Column(name="impersonation_force")
    @Type(type="yes_no")
    private Boolean impersonationForce = false;

    @NotNull
    @Column(name="license_type")
    @Enumerated(EnumType.STRING)
    private UCDLicenseType licenseType = UCDLicenseType.NONE;

    @Column(name="last_properties_hash")
    private Integer lastPropertiesHash = null;

    @ManyToMany
    @JoinTable(
          name="ds_agent_to_tag",
          joinColumns={ @JoinColumn(name="agent_id") },
          inverseJoinColumns={ @JoinColumn(name="tag_id") }
      )
    private List<Tag> tags = new ArrayList<Tag>();

    @ManyToMany
    @JoinTable(
            name="ds_agent_to_pool",
            joinColumns={ @JoinColumn(name="agent_id") },
            inverseJoinColumns={ @JoinColumn(name="pool_id") }
        )
    @OrderBy(value="name")
    private List<AgentPool> agentPools = new ArrayList<AgentPool>();

    // The test result shares this agent's primary key and is saved and removed along with the
    // agent.
    @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.ALL})
    @PrimaryKeyJoinColumn
    private AgentTestResult testResult = new AgentTestResult(this);

    // The key the agent's JMS connection authenticates with; unique to the agent.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="apikey_id")
    private UDApiKey apikey;

    // The agent's JMS certificate, DER bytes in Base64.
    @Lob
    @Column(name="jms_cert")
    private String jmsCert;

    @Column(name="comm_web_mode")
    @Type(type="yes_no")
    private Boolean commWebMode = false;

    @Column(name="last_contact")
    private Long lastContact;

    @Column(name="property_cookie")
    @Length(max = 255)
    private String propertyCookie;

    private transient PropSheet propSheet = null;

    // The field initializer already creates a test result; this constructor replaces it with a new
    // one.
    public Agent() {
        testResult = new AgentTestResult(this);
    }

    // The id is assigned by the field initializer before this body runs, so the prop sheet path
    // already contains the final id.
    public Agent(String name, String endpointId, SecurityResource parentResource) {
        super(parentResource);

        this.name = name;
        this.endpointId = endpointId;

        // Clear out test result on object creation
        this.testResult = new AgentTestResult(this);

        // Create the agent's own versioned propSheet with null config group and version ref
        PropSheetFactoryRegistry.getFactory()
            .createVersionedPropSheet("agents/" + this.id + "/propSheet", null, null);
    }

    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    // The duplicate-name check runs before anything is renamed, so a clash leaves the agent and
    // its resources untouched. this.name is assigned last because the resource loop matches on the
    // old name.
    public void setName(String name) {
        if (!this.name.equals(name)) {
            Agent existingAgent =
                AgentFactory.getInstance().getAgentForName(name);
            if(existingAgent != null){
                throw new TranslatableException("New name %s is already in use by another agent", name);
            }

            // Rename all resources for which this agent is assigned directly
            // and which carry the agent's old name.
            List<Resource> resources =
                    ResourceFactory.getInstance().getResourcesUsingAgentDirectly(this);
            // Only resources whose name equals the old agent name follow the rename; resources
            // with their own names keep them.
            for(Resource resource : resources){
                if(StringUtils.equals(this.name, resource.getName())){
                    resource.setName(name);
                }
            }

            // Keep the security resource name in sync with the agent name
            getSecurityResource().setName(name);
            this.name = name;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        assertFieldChange(this.description, description, "Edit Basic Settings");

        this.description = description;
    }

    // The JSON is parsed again on every call, so changing the returned object does not change the
    // stored data; pass it to setErrorData to save changes. Null stored data gives null, and
    // unparsable text throws.
    public JSONObject getErrorData() {
        JSONObject result = null;
        if (this.errorData != null) {
            try {
                result = new JSONObject(this.errorData);
            }
            catch (JSONException exception) {
                throw new RuntimeException(
                    "Failed to convert agent error data to JSON", exception);
            }
        }
        return result;
    }

    // Null clears the stored error data.
    public void setErrorData(JSONObject errorData) {
        if (errorData != null) {
            this.errorData = errorData.toString();
        }
        else {
            this.errorData = null;
        }
    }

    public String getAgentVersion() {
        return this.agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getWorkingDirectory() {
        return this.workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public URI getJMSURI() {
        String protocol = "jms";
        String host = endpointId;

        try {
            return new URI(protocol, host, null, null);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("Agent " + this + " did not produce a valid URI", e);
        }
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getRelayId() {
        return relayId;
    }

    public void setRelayId(String relayId) {
        this.relayId = relayId;
    }

    public AgentStatus getAgentStatus() {
        return status;
    }

    // A null status matches neither list, so the agent counts as neither online nor connected.
    public boolean isOnline() {
        boolean result = false;
        for (AgentStatus functionalStatus : FULLY_FUNCTIONAL_STATUSES) {
          if (status == functionalStatus) {
            result = true;
          };
        }
        return result;
    }

    public boolean isConnected() {
      boolean result = false;
      for (AgentStatus connectedStatus : CONNECTED_STATUSES) {
        if (status == connectedStatus) {
          result = true;
        };
      }
      return result;
  }

    // Only ONLINE is checked against the version floors; every other status is stored as given. An
    // ONLINE agent with no recorded version fails both checks and becomes UPGRADE_REQUIRED. One
    // that passes the required floor but not the recommended one becomes UPGRADE_RECOMMND.
    public void setAgentStatus(AgentStatus status) {
        // detect unfit agent versions
        this.status = status;

        if (status == AgentStatus.ONLINE) {
            if (!versionIsAtLeast(MINIMUM_REQUIRED_VERSION)) {
                this.status = AgentStatus.UPGRADE_REQUIRED;
            }
            else if (!versionIsAtLeast(MINIMUM_RECOMMENDED_VERSION)) {
                this.status = AgentStatus.UPGRADE_RECOMMND;
            }
        }
    }

    // Every version part must be non-null. An agent with no recorded version never meets a
    // minimum.
    @SuppressWarnings("deprecation")
    public boolean versionIsAtLeast(Integer...versionParts) {
        Check.allNonNull(versionParts);

        if (agentVersion == null) {
            return false;
        }

        return AgentVersionHelper.versionIsAtLeast(agentVersion, versionParts);
    }

    // A ghostedDate of 0 means the agent is live. The unique constraint on (name, ghosted_date)
    // means live agents need distinct names, while deleted agents may share a name if their
    // ghosted dates differ.
    public boolean isDeleted() {
        return (ghostedDate != 0);
    }

    // The date can be set only while it is still 0. Any later call throws, even one with the same
    // value.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException(
                    "Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    /**
     * @return whether or not the current user has EXECUTE permission to this agent
     */
    public boolean hasExecute() {
        return getHelper().hasExecute();
    }

    /**
     * @throws SecurityException if the current user is not allowed EXECUTE to this agent
     */
    public void assertExecute() {
        getHelper().assertExecute();
    }

    public String getImpersonationUser() {
        return impersonationUser;
    }

    public void setImpersonationUser(String impersonationUser) {
        assertFieldChange(this.impersonationUser, impersonationUser, "Manage Impersonation");

        this.impersonationUser = impersonationUser;
    }

    // Only a non-empty stored value is decrypted; null or empty is returned unchanged.
    public String getImpersonationPassword() {
        String result = impersonationPassword;
        if (!StringUtils.isEmpty(result)) {
            try {
                result = CryptStringUtil.decrypt(result);
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        return result;
    }

    // The password is stored encrypted, so the current value is decrypted before assertFieldChange
    // compares it with the new plain text. If decryption fails, the current value counts as null.
    public void setImpersonationPassword(String impersonationPassword) {
        String currentPassword = null;
        try {
            currentPassword = CryptStringUtil.decrypt(this.impersonationPassword);
        } catch (Exception ignore) {
            // We probably got a null password.
        }
        assertFieldChange(currentPassword, impersonationPassword, "Manage Impersonation");

        // "****" is the masked placeholder and leaves the stored password unchanged. An empty or
        // null value is stored as is, without encryption.
        if (!StringUtils.equals(impersonationPassword, "****")) {
            // Do not encrypt an empty string.
            if (!StringUtils.isEmpty(impersonationPassword)) {
                try {
                    impersonationPassword = CryptStringUtil.encrypt(impersonationPassword);
                }
                catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            this.impersonationPassword = impersonationPassword;
        }
    }

    public String getImpersonationGroup() {
        return impersonationGroup;
    }

    public void setImpersonationGroup(String impersonationGroup) {
        assertFieldChange(this.impersonationGroup, impersonationGroup, "Manage Impersonation");

        this.impersonationGroup = impersonationGroup;
    }

    public Boolean isImpersonationSudo() {
        return impersonationSudo;
    }

    public void setImpersonationSudo(Boolean impersonationSudo) {
        assertFieldChange(this.impersonationSudo, impersonationSudo, "Manage Impersonation");

        this.impersonationSudo = impersonationSudo;
    }

    public Boolean isImpersonationForce() {
        return impersonationForce;
    }

    public void setImpersonationForce(Boolean impersonationForce) {
        assertFieldChange(this.impersonationForce, impersonationForce, "Manage Impersonation");

        this.impersonationForce = impersonationForce;
    }

    public ImpersonationToken createImpersonationToken() {
        return new ImpersonationToken(impersonationUser, impersonationGroup,
                getImpersonationPassword(), impersonationSudo);
    }

    /**
     * Get the propSheet of this agent.
     *
     * @return PropSheet the propSheet
     */
    public PropSheet getPropSheet() {
        // The prop sheet is loaded lazily from the same path the constructor created. It is
        // transient, so it is reloaded after the entity is deserialized.
        if (this.propSheet == null) {
            this.propSheet = PropSheetFactoryRegistry.getFactory()
                    .getPropSheetForHandle(
                            new Handle("agents/" + this.id + "/propSheet", -1));
        }

        return this.propSheet;
    }

    /**
     * Set the value of property name.
     *
     * @param name the name of the property
     * @param value the value of the property
     */
    public void setProperty(String name, String value) {
        getPropSheet().setPropValue(name, value);
    }

    /**
     * Get the value of a property.
     *
     * @param name the property name
     * @return String value for that property
     */
    public String getProperty(String name) {
        return getPropSheet().getPropValue(name);
    }

    // Equality depends only on the id. The id is generated when the object is constructed, so
    // equals and hashCode stay stable before and after the agent is persisted.
    @SuppressWarnings("deprecation")
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Agent) {
            Agent other = (Agent) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId()
            + " (" + this.getName() + ")";
    }

    // A null argument compares as equal (0). Otherwise agents sort by name.
    public int compareTo(Agent other) {
        int result = 0;
        if (other != null) {
            result = this.name.compareTo(other.getName());
        }
        return result;
    }

    // A tag already present is not added again, so the join table gets no duplicate rows.
    public void addTag(Tag... tags) {
        for (Tag tag : tags) {
            if (!this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        }
    }

    public void removeTag(Tag... tags) {
        assertAction("Manage Version Imports");

        for (Tag tag : tags) {
            this.tags.remove(tag);
        }
    }

    public boolean hasTag(Tag tag) {
        return tags.contains(tag);
    }

    // The view is read-only; use addTag, removeTag or setTags to change the tags.
    public List<Tag> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public void setTags(Collection<Tag> tags) {
        assertAction("Manage Version Imports");

        // The loop runs over a copy because removing from the list being iterated would throw
        // ConcurrentModificationException. Tags not in the new collection are removed first, then
        // addTag adds the rest and skips duplicates.
        for (Tag existingTag : new ArrayList<Tag>(this.tags)) {
            if (!tags.contains(existingTag)) {
                this.tags.remove(existingTag);
            }
        }

        for (Tag newTag : tags) {
            this.addTag(newTag);
        }
    }

    public boolean hasResource() {
        return !ResourceFactory.getInstance().getResourcesUsingAgentDirectly(this).isEmpty();
    }

    /**
     * Allows setting of the license type.
     */
    public void setLicenseType(UCDLicenseType  licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Gets the type of the license.
     */
    public UCDLicenseType getLicenseType() {
        return licenseType;
    }

    /**
     * Tells if the agent has a license or not.
     */
    public boolean isLicensed() {
        // NONE is the only unlicensed type; every other type counts as licensed.
        return licenseType != UCDLicenseType.NONE;
    }

    /**
     * Tells if the agent has a floating license or not.
     */
    public boolean isFloating() {
        return licenseType == UCDLicenseType.FLOATING;
    }

    /**
     * Looks at the agent's OS to determine if the agent is zOS
     */
    public boolean isZOSAgent() {
        // The match is exact and case-sensitive against the agent's reported "sys.os.name"
        // property.
        String osName = getPropSheet().getPropValue("sys.os.name");

        return "z/OS".equals(osName);
    }

    /**
     * z/OS RD&T agents get no license checked out for them. No agent property the tree records
     * marks an RD&T system, so no agent is taken for one and licenses are checked out for all.
     */
    public boolean isZOS_RDTAgent() {
        return false;
    }

    /**
     * The agent's id on the agent web socket, built from its endpoint id.
     */
    public AgentId getAgentId() {
        return new AgentId(endpointId);
    }

    public boolean isCommWebMode() {
        return Boolean.TRUE.equals(commWebMode);
    }

    /**
     * Marks the agent as one that talks to the server over the web socket.
     */
    public void setCommWebMode() {
        this.commWebMode = true;
    }

    /**
     * Records now as the time the server last heard from the agent.
     */
    public void setLastContact() {
        this.lastContact = System.currentTimeMillis();
    }

    public UDApiKey getApiKey() {
        return apikey;
    }

    public void setApiKey(UDApiKey apiKey) {
        this.apikey = apiKey;
    }

    /**
     * @return the agent's JMS certificate, or null when none is stored
     */
    public Certificate getJMSCert() throws BadBase64DataException, CertificateException {
        Certificate result = null;
        if (jmsCert != null) {
            byte[] der = new Base64Codec().decodeFromString(jmsCert);
            result = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
        return result;
    }

    public void setJMSCert(Certificate cert) throws CertificateEncodingException {
        this.jmsCert = (cert == null) ? null : new Base64Codec().encodeToString(cert.getEncoded());
    }

    /**
     * Moves the agent's network security settings (its API key and JMS certificate) to another
     * agent record, leaving this one without them.
     */
    public void moveNetworkSecurityConfigTo(Agent other) {
        other.apikey = this.apikey;
        other.jmsCert = this.jmsCert;
        this.apikey = null;
        this.jmsCert = null;
    }

    /**
     * The cookie of the last property set the server stored for the agent; null until one is.
     */
    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }

    /**
     * True while the agent still has the name it was created with: "agent-" and its endpoint id.
     */
    public boolean hasDefaultName() {
        return name.equals("agent-" + endpointId);
    }

    /**
     * Stores the agent's connection errors, or clears them when there are none.
     */
    public void setErrors(Map<String, String> errors) {
        setErrorData(errors.isEmpty() ? null : new JSONObject(errors));
    }

    /**
     * Grabs the hashcode of the last properties
     */
    public Integer getLastPropertiesHash() {
        return lastPropertiesHash;
    }

    /**
     * Stores the hashcode of the last properties
     */
    public void setLastPropertiesHash(Integer lastPropertiesHash) {
        this.lastPropertiesHash = lastPropertiesHash;
    }

    /**
     * Gets the result of the last agent test
     */
    public String getTestResult() {
        return testResult.getResult();
    }

    /**
     * Stores the result of the last agent test
     */
    public void setTestResult(String testResult) {
        this.testResult.setResult(testResult);
    }

}
