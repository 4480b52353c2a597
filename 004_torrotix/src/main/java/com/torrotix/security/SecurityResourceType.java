package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A kind of secured object (for example an application or an environment). Each type defines the
 * actions that roles can grant on resources of that type.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "securityServerCache")
@Entity
@Table(name = "sec_resource_type", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "name" })
})
public class SecurityResourceType
extends AbstractEntity<String>
implements Named {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    @Basic
    @NotNull
    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    /**
     * The actions of this type, owned by Action.resourceType. A new Action adds itself here, so
     * the list stays current within the session that created it.
     */
    @OneToMany(mappedBy = "resourceType")
    @OrderBy("name")
    private List<Action> actions = new ArrayList<Action>();

    /**
     * For Hibernate only.
     */
    private SecurityResourceType() {
    }

    /**
     * Names are unique among types; the resource type factory checks that before saving.
     */
    public SecurityResourceType(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return a copy of this type's actions, ordered by name
     */
    public List<Action> getActions() {
        return new ArrayList<Action>(actions);
    }

    /**
     * @return the action of this type with exactly the given name, or null if there is none
     */
    public Action getActionByName(String actionName) {
        Action result = null;
        for (Action action : actions) {
            if (action.getName().equals(actionName)) {
                result = action;
                break;
            }
        }
        return result;
    }

    void addAction(Action action) {
        if (!actions.contains(action)) {
            actions.add(action);
        }
    }

    @Override
    public String toString() {
        return "SecurityResourceType: " + name;
    }
}
