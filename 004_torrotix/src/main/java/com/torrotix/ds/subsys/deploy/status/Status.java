/*
 * A persistent status record with a UUID id, a name, a type from StatusType, an optional color,
 * description and role id, and a soft-delete marker. Its Hibernate cache region is shared with
 * other deploy entities, and the table allows one row per name and type pair. The protected
 * constructor sends the name through setName, so the trimming and validation there also apply to
 * new instances. A status is deleted by setting ghostedDate once to a nonzero value, which
 * requires a permission check. Equality and hashing use the name and the effective color, while
 * ordering compares names ignoring case.
 */
package com.torrotix.ds.subsys.deploy.status;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="ds_status",
    uniqueConstraints=@UniqueConstraint(columnNames={"name", "status_type"}))
public class Status extends AbstractEntity<UUID>
    implements Comparable<Status> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final long serialVersionUID = 1L;

    //**********************************************************************************************
    // ENUM
    //**********************************************************************************************

    public enum StatusType {
        INVENTORY,
        VERSION,
        SNAPSHOT
    }

    //**********************************************************************************************
    // fields
    //**********************************************************************************************

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name="name")
    @org.hibernate.validator.constraints.Length(min=1, max=255)
    private String name;

    // Zero means the status is live and any nonzero value means deleted; the StatusFactory list
    // queries keep only rows where this is 0L.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    @Column(name="description")
    @org.hibernate.validator.constraints.Length(max=255)
    private String description;

    @Column(name="color")
    @org.hibernate.validator.constraints.Length(max=10)
    private String color;

    @Column(name="status_type")
    @Enumerated(EnumType.STRING)
    private StatusType statusType;

    // Stored as a yes/no character column; the false default keeps the NotNull rule satisfied for
    // new rows.
    @NotNull
    @Column(name="unique_status")
    @Type(type="yes_no")
    private Boolean unique = false;

    // Null means the status belongs to no role; StatusFactory's role query with a null roleId
    // matches only these rows through isNull.
    @Column(name="role_id")
    @org.hibernate.validator.constraints.Length(min=1, max=64)
    private String roleId;

    //**********************************************************************************************
    // Methods
    //**********************************************************************************************

    private Status() {

    }

    // The name goes through setName, so a blank, over-long or control-character name fails here,
    // before the factory can save the entity.
    protected Status(StatusType type, String name) {
        this.statusType = type;
        setName(name);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Trimming comes first, so "  Ready  " is stored as "Ready", and an all-blank name becomes
        // null before the 1 to 255 length check.
        String trimmedString = StringUtil.trimToNull(name);
        Validate.checkStringLength(trimmedString, 1, 255, "name");
        // Checks the original argument rather than the trimmed value.
        Validate.checkStringForControlCharacters(name);
        this.name = trimmedString;
    }

    public boolean isDeleted() {
        return ghostedDate != 0;
    }

    public void setGhostedDate(long ghostedDate) {
        // The permission check runs before the one-way guard, so a caller without the action fails
        // even on a status that is already ghosted.
        SecuritySchemaHelper.getInstance().assertAction("Manage Statuses");

        // Ghosting is one-way: a nonzero date can never be replaced or reset to 0. Passing 0 to a
        // live status leaves it live, and the setter can still be called later.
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

    public String getColor() {
        String result = color;
        // An unset color reads as white, so equals and hashCode treat a status with no color the
        // same as one set to "#FFFFFF".
        if (result == null) {
            result = "#FFFFFF";
        }

        return result;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public StatusType getType() {
        return this.statusType;
    }

    public boolean isUnique() {
        return this.unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public void setRoleId(String roleId) {
        // Both null and "" become null, so either clears the role; a value of " " is kept as it
        // is.
        this.roleId = StringUtils.isEmpty(roleId) ? null : roleId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Status) {
            Status other = (Status) obj;
            // Id and type are ignored, so statuses of different types with the same name and color
            // are equal. The comparison is case-sensitive while compareTo is not: "ready" and
            // "Ready" compare as 0 but are not equal.
            result = other.getName().equals(getName()) && other.getColor().equals(getColor());
        }

        return result;
    }

    @Override
    public int hashCode() {
        // A null name hashes as 0; the color part never adds null because getColor falls back to
        // white.
        int result = getName() == null ? 0 : getName().hashCode();
        result = 31 * result + getColor().hashCode();
        return result;
    }

    @Override
    public int compareTo(Status other) {
        return getName().compareToIgnoreCase(other.getName());
    }
}
