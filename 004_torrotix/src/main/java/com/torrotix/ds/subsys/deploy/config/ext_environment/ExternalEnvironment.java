/*
 * Persists one external environment in the ds_ext_environment table. A row holds an id from
 * outside, a display name, the blueprint and optional configuration it was built from, links to a
 * local Environment and an integration provider, and a cascaded property sheet. Identity rests on
 * a UUID assigned when the object is built, and equals and hashCode both use it. Deletion is soft:
 * a nonzero ghosted date marks the record deleted, and that date can be set only once.
 */
package com.torrotix.ds.subsys.deploy.config.ext_environment;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * This is the data portion of an External Environment.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_ext_environment")
public class ExternalEnvironment extends AbstractEntity<UUID> {
    private static final long serialVersionUID = -9158496608386412787L;

    /**
     * Assigned when the object is built rather than by the database, so equals and hashCode work
     * on unsaved instances. The uuid-char type stores it as text.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * Limited by the validator to 1 to 36 characters. Unlike name, it is assigned without the
     * control-character check.
     */
    @NotNull
    @Column(name = "ext_id")
    @Length(min = 1, max = 36)
    private String externalId;

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;
    
    /**
     * Milliseconds since the epoch at the moment the object is built. A row loaded from the
     * database has its stored value put in its place.
     */
    @NotNull
    @Column(name = "date_created")
    private Long dateCreated = new Date().getTime();

    @NotNull
    @Column(name = "ext_blueprint_id")
    private String externalBlueprintId;
    
    @NotNull
    @Column(name = "ext_blueprint_name")
    @Length(min = 1, max = 255)
    private String externalBlueprintName;

    @NotNull
    @Column(name = "ext_blueprint_version")
    @Length(min = 1, max = 36)
    private String externalBlueprintVersion;

    @Column(name = "ext_blueprint_url")
    private String externalBlueprintUrl;
    
    @Column(name = "ext_configuration_id")
    private String externalConfigurationId;
    
    @Column(name = "ext_configuration_name")
    private String externalConfigurationName;
    
    @Column(name = "ext_configuration_version")
    private String externalConfigurationVersion;
    
    @ManyToOne
    @JoinColumn(name = "environment_id")
    private Environment environment;

    /**
     * Zero means live, and any other value marks the record deleted. See isDeleted and
     * setGhostedDate.
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;
    
    @ManyToOne
    @JoinColumn(name = "integration_provider_id")
    private PatternIntegrationProvider landscaperIntegrationProvider;

    /**
     * Each instance starts with its own empty sheet. The ALL cascade makes saving or deleting the
     * environment save or delete the sheet too.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_sheet_id")
    @Cascade(CascadeType.ALL)
    private PropSheet propSheet = new PropSheet();

    /**
     * Default constructor for persistence.
     */
    private ExternalEnvironment() {
    }
    
    public ExternalEnvironment(String externalId, String name, PatternIntegrationProvider integrationProvider, Environment environment, String extBlueprintId, 
            String extBlueprintVersion, String extBlueprintName, String extBlueprintUrl) {
        this.externalId = externalId;
        // Going through setName applies the control-character check to the name. The constructor
        // assigns the other fields directly.
        setName(name);
        this.environment = environment;
        landscaperIntegrationProvider = integrationProvider;
        externalBlueprintId = extBlueprintId;
        externalBlueprintVersion = extBlueprintVersion;
        externalBlueprintName = extBlueprintName;
        externalBlueprintUrl = extBlueprintUrl; 
    }
    
    public ExternalEnvironment(String externalId, String name, PatternIntegrationProvider integrationProvider, Environment environment, String extBlueprintId, 
            String extBlueprintVersion, String extBlueprintName, String extBlueprintUrl, String extConfigId, 
            String extConfigVersion, String extConfigName) {
        // Delegates the shared fields, then fills the configuration fields. Note that the
        // parameters list the configuration version before the name.
        this(externalId, name, integrationProvider, environment, extBlueprintId, extBlueprintVersion, extBlueprintName, extBlueprintUrl);
        
        externalConfigurationId = extConfigId;
        externalConfigurationName = extConfigName;
        externalConfigurationVersion = extConfigVersion;
    }
    
    @Override
    public UUID getId() {
        return id;
    }
    
    public boolean isDeleted() {
        return ghostedDate != 0;
    }
    
    public void setGhostedDate(long ghostedDate) {
        // Once the date is nonzero it is fixed. While it is still zero a call may set it, and
        // passing zero leaves the record live. For example, setting 1000 and then 2000 throws on
        // the second call.
        if(this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        
        this.ghostedDate = ghostedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalBlueprintUrl() {
        return externalBlueprintUrl;
    }

    public void setExternalBlueprintUrl(String externalBlueprintUrl) {
        this.externalBlueprintUrl = externalBlueprintUrl;
    }
    
    public Environment getEnvironment() {
        return environment;
    }
    
    public Long getDateCreated() {
        return dateCreated;
    }
    
    public String getExternalBlueprintId() {
        return externalBlueprintId;
    }
    
    public void setExternalBlueprintId(String externalBlueprintId) {
        this.externalBlueprintId = externalBlueprintId;
    }
    
    public String getExternalBlueprintName() {
        return externalBlueprintName;
    }

    public void setExternalBlueprintName(String externalBlueprintName) {
        this.externalBlueprintName = externalBlueprintName;
    }

    public String getExternalBlueprintVersion() {
        return externalBlueprintVersion;
    }

    public void setExternalBlueprintVersion(String externalBlueprintVersion) {
        this.externalBlueprintVersion = externalBlueprintVersion;
    }

    public String getExternalConfigurationId() {
        return externalConfigurationId;
    }

    public void setExternalConfigurationId(String externalConfigurationId) {
        this.externalConfigurationId = externalConfigurationId;
    }

    public String getExternalConfigurationName() {
        return externalConfigurationName;
    }

    public void setExternalConfigurationName(String externalConfigurationName) {
        this.externalConfigurationName = externalConfigurationName;
    }

    public String getExternalConfigurationVersion() {
        return externalConfigurationVersion;
    }

    public void setExternalConfigurationVersion(String externalConfigurationVersion) {
        this.externalConfigurationVersion = externalConfigurationVersion;
    }

    public PatternIntegrationProvider getLandscaperIntegrationProvider() {
        return landscaperIntegrationProvider;
    }

    public PropSheet getPropSheet() {
        return this.propSheet;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // instanceof also accepts subclasses, such as persistence proxies. Because only ids are
        // compared, two copies of the same row are equal even if their other fields differ.
        if (obj instanceof ExternalEnvironment) {
            ExternalEnvironment other = (ExternalEnvironment) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    /**
     * The result is (31 + class hash) * 31 + id hash, using the ExternalEnvironment class itself, so
     * proxies and loaded instances with the same id hash alike.
     */
    @Override
    public int hashCode() {
        // The int arithmetic may overflow and wrap, which only changes the hash value.
        int hash = 1;

        hash *= 31;
        hash += ExternalEnvironment.class.hashCode();

        hash *= 31;
        hash += getId().hashCode();

        return hash;
    }

    @Override
    public String toString() {
        // getClass gives the runtime class, so for a subclass instance the printed name may differ
        // from ExternalEnvironment.
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
}
