/*
 * Stores a JPA-mapped rule that one resource role may sit under a given parent role, optionally
 * with a folder name and an allowed name. Both text fields are kept as an empty string in the
 * database whenever they are null. The getters turn that empty string back into null, so callers
 * see null for "not set". Instances are cached in the read-write "deployServerCache" region.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.persistence.IDGenerator;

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
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="ds_res_role_allowed_parent")
public class AllowedParentRoleMapping {
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="resource_role_id")
    ResourceRole role;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="allowed_parent_id")
    ResourceRole parent;
    
    @Column(name="foldername")
    @Length(min=0, max=255)
    private String foldername;
    
    @Column(name="allowed_name")
    @Length(min=0, max=255)
    private String allowedName;
    
    /**
     * A no-argument constructor is required for JPA to instantiate the entity when loading rows.
     */
    private AllowedParentRoleMapping() { }
    
    /**
     * Null foldername or resourceName is stored as an empty string, so the columns hold "" rather
     * than NULL for "unset".
     */
    public AllowedParentRoleMapping(ResourceRole role, ResourceRole parent, String foldername, String resourceName) {
        this.role = role;
        this.parent = parent;
        if (foldername == null) {
            this.foldername = "";
        }else{
            this.foldername = foldername;
        }
        if (resourceName == null) {
            this.allowedName = "";
        }else{
            this.allowedName = resourceName;
        }
    }
    
    public ResourceRole getResourceRole() {
        return role;
    }

    private void setResourceRole(ResourceRole role) {
        this.role = role;
    }

    public ResourceRole getAllowedParent() {
        return parent;
    }

    private void setAllowedParent(ResourceRole parent) {
        this.parent = parent;
    }
    
    /**
     * Uses the same null-to-empty rule as the constructor.
     */
    private void setFoldername(String foldername) {
        if (foldername == null) {
            this.foldername = "";
        }else{
            this.foldername = foldername;
        }
    }
    
    private void setAllowedName(String allowedName){
        if (allowedName == null) {
            this.allowedName = "";
        }else{
            this.allowedName = allowedName;
        }
    }
    
    /**
     * Reverses the storage rule: both null and "" come back as null. For example, a mapping built
     * with resourceName null returns null here, not "".
     */
    public String getAllowedName(){
        if(allowedName == null || allowedName.equals("")) {
            return null;
        }
        return allowedName;
    }
    
    /**
     * Uses the same empty-to-null rule as getAllowedName.
     */
    public String getFoldername() {
        if (foldername == null || foldername.equals("")) {
            return null;
        }else{
            return foldername;
        }
    }
    
    public UUID getId() {
        return id;
    }
    
}
