package com.torrotix.ds.domain.integration;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * 
 * Domain Object, which contains all the information needed to represent
 * a specific instance of integration with an external app, eg. defect tracking system, version control system, etc.
 *
 *
 * @param <T> The specific implementation of IntegrationProvider
 */
@Entity
@Table(name = "ds_integration_provider")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "classname", discriminatorType = DiscriminatorType.STRING)
public abstract class IntegrationProvider<T extends IntegrationProvider<T>> extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -4921544836136558221L;

    /**
     * Assigned at construction, so a new provider has its ID before it is saved.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @Column(name = "description")
    @Length(max = 4000)
    private String description;

    /**
     * A new prop sheet comes with each provider. Cascade ALL carries saves and deletes through to
     * it.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_sheet_id")
    @Cascade({CascadeType.ALL})
    private PropSheet propSheet = new PropSheet();

    @NotNull
    @Column(name = "date_created")
    private Long dateCreated = new Date().getTime();

    /**
     * 0 means live. Any other value is the deletion time in milliseconds. The factory filters live
     * providers with ghostedDate = 0L.
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;
    
    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The duplicate lookup sees only unghosted providers of the same type, so a deleted provider's
     * name can be reused. Keeping the current name passes because the match equals this.
     */
    public void setName(String name) {
        // Check for duplicate names
        T duplicateCheck = getProviderFactory().getIntegrationProviderForName(name);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) { 
            // duplicate of existing Integration Provider name, different from current (this)
            throw new TranslatableException("An IntegrationProvider named %s already exists.", new Object[] { name });
        }
        
        // Runs after the duplicate check. A rejected name throws and leaves the old name in place.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    public boolean isDeleted() {
        return ghostedDate != 0;
    }
    
    /**
     * One-way. Once nonzero it cannot change, so deleting twice throws. Passing 0 leaves the
     * provider live and still settable.
     */
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PropSheet getPropSheet() {
        return propSheet;
    }
    
    /**
     * Gets the factory that will construct IntegrationProvider of type T.
     * @return The factory for this integration provider type.
     */
    public abstract IntegrationProviderFactory<T> getProviderFactory();
    
    /**
     * Checks whether this provider can successfully connect to the remote system.
     * 
     * If it can't connect, provides the user with a detailed error message on what is wrong.
     * @throws Exception If it could not connect to the remote system.
     */
    public abstract void checkConnection() throws Exception;
    
    /**
     * Get the help text to be sent and displayed to the user when a check connection error occurs.
     * @return Help text if it exists, otherwise null.
     */
    public abstract List<String> getHelpOnConnectionException(Exception e);
}
