/*
 * Persists one entry in a property context's ordered list of prefix-to-prop-sheet mappings. The
 * constructor sets the owning context, the prefix and a position taken from the context's next
 * mapping index. It stores the sheet in one of two ways: as a direct foreign key for an
 * unversioned sheet, or as a handle string for a versioned one. Readers go through getPropSheet,
 * which follows whichever form was stored. setPropSheetHandle can later repoint only mappings that
 * hold a handle.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * PropertyContextGroupMapping maps a prefix in a property context to a prop sheet,
 * stored in the rt_property_context_group_map table.
 * Versioned prop sheets are referenced by handle, unversioned ones directly.
 */
@Entity
@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name="rt_property_context_group_map")
public class PropertyContextGroupMapping extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;
    
    // Hibernate keys.
    @Id
    @Column(name="id")
    @Type(type="uuid-char")    
    private UUID id = IDGenerator.createID();
    
    /**
     * The owning context; updatable=false keeps this foreign key column out of UPDATE statements,
     * so a mapping stays with the context it was built for.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name="property_context_id", updatable=false)
    private PropertyContext propertyContext;
    
    @NotNull
    @Column(name="prefix")
    @Length(min=1, max=255)
    private String prefix;
    
    /**
     * Position within the context, fixed at construction from getNextMappingIndex and not changed
     * by any method here.
     */
    @NotNull
    @Column(name="index_order")
    private long order;
    
    /**
     * Set only for unversioned sheets; it stays null when the mapping holds a handle instead.
     */
    @ManyToOne
    @JoinColumn(name="prop_sheet_id")
    private PropSheet propSheet;
    
    /**
     * Handle text for a versioned sheet, parsed back into a Handle on each read.
     */
    @Column(name="prop_sheet_handle")
    @Length(max=255)
    private String propSheetHandleString;
    
    /**
     * No-argument constructor for Hibernate, which instantiates entities reflectively before
     * filling their fields.
     */
    private PropertyContextGroupMapping() {
        super();
    }
    
    public PropertyContextGroupMapping(PropertyContext propertyContext, String prefix, PropSheet propSheet) {
        this();
        this.propertyContext = propertyContext;
        this.prefix = prefix;
        // Exactly one of propSheet and propSheetHandleString is set here; both propSheet and
        // propertyContext must be non-null because they are dereferenced.
        if (propSheet.isVersioned()) {
            this.propSheetHandleString = new Handle(propSheet).toString();
        } else {
            this.propSheet = propSheet; 
        }
        this.order = this.propertyContext.getNextMappingIndex();
    }
    
    @Override
    public UUID getId() {
        return this.id;
    }
    
    public PropertyContext getPropertyContext() {
        return this.propertyContext;
    }
    
    public String getPrefix() {
        return this.prefix;
    }
    
    /**
     * Checks only the direct reference, so this is also true for a handle-based mapping whose
     * sheet getPropSheet can still resolve.
     */
    public boolean isPropSheetNull() {
        return (this.propSheet == null);
    }
    
    public PropSheet getPropSheet() {
        PropSheet result = null;
        
        // A direct reference wins. Otherwise the handle is resolved through the registered factory
        // on every call, and null is returned when neither field is set.
        if (this.propSheet != null) {
            result = this.propSheet;
        } else if (propSheetHandleString != null) {
            Handle propSheetHandle = new Handle(this.propSheetHandleString);
            result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(propSheetHandle);
        }
        
        return result;
    }
    
    public Handle getPropSheetHandle() {
        Handle result = null;
        
        if (propSheetHandleString != null) {
            result = new Handle(propSheetHandleString);
        }

        return result;
    }
    
    public void setPropSheetHandle(Handle handle) {
        Handle existingHandle = this.getPropSheetHandle();
        
        // Only a mapping that already holds a handle may take a new one, and the new handle must
        // carry the same path. The mapping can change which handle it names but not which sheet
        // path it points at.
        if (existingHandle == null) {
            throw new RuntimeException("Cannot set a handle on a PropertyContextGroupMapping which is set to an unversioned PropSheet.");
        }
        else if (handle == null) {
            throw new IllegalArgumentException("Cannot set a null handle.");
        }
        else if (!StringUtils.equals(handle.getPath(), existingHandle.getPath())) {
            throw new IllegalArgumentException("Cannot set a handle for a PropSheet which has a different path than the existing PropSheet.");
        }
        
        this.propSheetHandleString = handle.toString();
    }

}
