/*
 * Hibernate entity for one row of ds_sync: a named flag, stored as Y or N, that ProcessSyncFactory
 * sets and clears to hold a lock, plus a free-form string value.
 */
package com.torrotix.ds.subsys.synchronization;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.util.Validate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_sync")
public class ProcessSync {

    private static final long serialVersionUID = 1L;
    
    /**
     * The name is the primary key, so each lock name maps to at most one row.
     */
    @Id
    @Column(name = "name")
    private String name;
    
    @Type(type = "yes_no")
    @Column(name = "locked")
    private boolean locked;
    
    @Column(name = "value")
    private String value;
    
    /**
     * No-argument constructor for Hibernate, which instantiates the entity before filling its
     * fields.
     */
    @SuppressWarnings("unused")
    private ProcessSync() {
        // nothing to do
    }
    
    protected ProcessSync(String name, boolean locked, String value) {
        super();
        
        Check.nonNull(name, "name");
        
        setName(name);
        this.locked = locked;
        this.value = value;
    }
    
    private String getName() {
        return name;
    }
    
    protected void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    

}
