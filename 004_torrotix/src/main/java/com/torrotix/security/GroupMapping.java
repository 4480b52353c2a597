/*
 * Holds one rewrite rule of a group mapper: a regex that must match a whole group name, and the
 * replacement text applied to it. GroupMapper.addGroupMapping creates instances through the
 * protected constructor. The owning mapper is fixed at construction because it has no setter.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="securityServerCacheNoVersion")
@Entity
@Table(name = "sec_group_mapping")
public class GroupMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id;
    
    /**
     * The pattern and the replacement must each be non-null and 1 to 255 characters long under
     * bean validation, so an empty regex fails validation.
     */
    @Basic
    @Column(name = "regex")
    @Length(min = 1, max = 255)
    @NotNull
    private String regex;
    
    @Basic
    @Column(name = "replacement")
    @Length(min= 1, max = 255)
    @NotNull
    private String replacement;
    
    // Joined with GroupMapper's id
    @ManyToOne
    @JoinColumn(name = "sec_group_mapper_id")
    private GroupMapper groupMapper;
    
    /*
     * Constructors
     */
    
    private GroupMapping() {
        // Every instance gets a freshly generated identifier here. This includes instances
        // Hibernate builds, where the stored id then overwrites the field through field access on
        // the @Id.
        this.id = IDGenerator.createID().toString();
    }
    
    protected GroupMapping(GroupMapper groupMapper, String regex, String replacement) {
        this();
        this.groupMapper = groupMapper;
        this.regex = regex;
        this.replacement = replacement;
    }
    
    /*
     * Getters & Setters
     */

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getRegex() {
        return regex;
    }

    /**
     * A changed pattern takes effect in GroupMapper.map on its next call, because map compiles the
     * pattern on every call.
     */
    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public GroupMapper getGroupMapper() {
        return groupMapper;
    }

    /*
     * Note: Do not allow setting of groupMapper as a mapping should only
     * be added/removed to one of the group mappings sets in GroupMapper
     */

}
