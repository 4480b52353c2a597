/*
 * Holds one name/value pair attached to a SecurityUser and stored in sec_user_property, where each
 * (name, sec_user_id) pair is unique. SecurityUser.setPropertyValue creates instances through the
 * protected constructor and changes them through setValue. SecurityUser.getProperties reads name
 * and value to build its map. The user's cascaded, orphan-removing list decides when rows are
 * saved or deleted.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A named property of a security user.
 */
@Cache(
        usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache"
)
@Entity
@Table(
        name = "sec_user_property",
        uniqueConstraints = @UniqueConstraint(columnNames = { "name", "sec_user_id" })
)
public class SecurityUserProperty
extends AbstractEntity<String> {
//******************************************************************************
// CONSTANTS
//******************************************************************************
    private static final long serialVersionUID = -525993879861616153L;
//******************************************************************************
// FIELDS
//******************************************************************************
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @NotNull
    @Column(name = "name")
    private String name;
    @NotNull
    @Column(name = "value")
    private String value;

    // Owning side of SecurityUser.userProperties; this join column ties the row to its user.
    @NotNull
    @ManyToOne
    @JoinColumn(name="sec_user_id")
    private SecurityUser user;
//******************************************************************************
// CONSTRUCTOR
//******************************************************************************
    /**
     * For Hibernate use only.
     */
    private SecurityUserProperty() {
    }


    // Stores the arguments as given. The shown caller, SecurityUser.setPropertyValue, passes its
    // own user and a non-null value.
    protected SecurityUserProperty(SecurityUser user, String name, String value) {
        this.name = name;
        this.value = value;
        this.user = user;
    }

    /**
     * Get the id.
     *
     * @return The id.
     */
    @Override
    public String getId() {
        return id;
    }

    //  Getters and setters

    protected String getName() {
        return name;
    }


    protected String getValue() {
        return value;
    }


    // SecurityUser.setPropertyValue calls this only with a non-null value; when the value is null
    // it drops the row from its list instead.
    protected void setValue(String value) {
        this.value = value;
    }



}
