/*
 * Persisted security group that belongs to one AuthorizationRealm and has a name, an enabled flag
 * and a many-to-many set of users stored in a join table. The constructor asks the group factory
 * whether the name is already used in the realm and refuses duplicates. addUser and removeUser
 * change membership, then write an audit entry and, when listeners are registered, fire an event;
 * removeAllUsers changes membership without either. Groups are equal by id.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.event.eventType.UserAddedToGroupEvent;
import com.torrotix.security.event.eventType.UserRemovedFromGroupEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A security group
 */

@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_group",uniqueConstraints={
  @UniqueConstraint(columnNames={"name"})
})
public class Group extends AbstractEntity<String> implements Named {
    
    private static final long serialVersionUID = 7142641079889975718L;
    
    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min=1, max=255)
    @Column(name = "name")
    private String name;
    
    @Basic
    @NotNull
    @Column(name = "enabled")
    @Type(type="yes_no")
    private boolean enabled = true;

    // The join table links group ids to user ids, and the collection is also held in the
    // second-level cache region.
    @Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
    @ManyToMany
    @JoinTable(name="sec_user_to_group", joinColumns={
        @JoinColumn(name="sec_group_id")},
        inverseJoinColumns={@JoinColumn(name="sec_user_id")
    })
    private Set<SecurityUser> users = new HashSet<SecurityUser>();
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "sec_authorization_realm_id")
    private AuthorizationRealm authorizationRealm;


    private Group() {
    }

    public Group(AuthorizationRealm authorizationRealm, String name)
    throws AirSecurityException {
        // Checks for an existing group with this name in the realm before any field is set; the
        // table also declares the name unique across all rows.
        if (SecurityConfiguration.getGroupFactory().groupExists(authorizationRealm, name)) {
            throw new AirSecurityException("Group '%s' already exists for realm %s.", name, authorizationRealm.getName());
        }
        this.authorizationRealm = authorizationRealm;
        this.name = name;   
    }

    @Override
    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public AuthorizationRealm getAuthorizationRealm() {
        return authorizationRealm;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    // Returns the live set itself, so callers who change it skip the permission check, audit entry
    // and events of addUser and removeUser.
    public Set<SecurityUser> getUsers() {
        List<SecurityUser> sec_users = new ArrayList<SecurityUser>(users);
        Collections.sort(sec_users, new NamedComparator());
        return users;
    }
    
    public boolean containsUser(SecurityUser user) {
        return users.contains(user);
    }

    private void setUsers(Set<SecurityUser> users) {
        this.users = users;
    }

    public void addUser(SecurityUser user) {
        String id = user.getId();
        // The configuration decides by user id whether this user may join groups; a refusal throws
        // AirSecurityException and leaves the set unchanged.
        if (SecurityConfiguration.getInstance().userCanBeAddedToGroups(id)) {
            // Adding a user who is already a member does nothing: no audit entry and no event.
            if (!users.contains(user)) {
                users.add(user);
    
                SecurityAuditHelper.saveAddUserToGroupAuditEntry("Success" , 
                        SecurityUser.class, user.getName(), user.getId(), getName());
                
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                    new UserAddedToGroupEvent(user, this).fire();
                }
            }
        }
        else {
            throw new AirSecurityException("User is not allowed to be added to groups!");
        }
    }

    public void removeUser(SecurityUser user) {
        // The audit entry and event happen even when the user was not a member.
        users.remove(user);
        SecurityAuditHelper.saveRemoveUserFromGroupAuditEntry("Success", 
                SecurityUser.class, user.getName(), user.getId(), getName());
        
        if (SecurityConfiguration.getInstance().hasEventListeners()) {
            new UserRemovedFromGroupEvent(user, this).fire();
        }
    }

    // No audit entries or events are produced for the removed users.
    public void removeAllUsers() {
        users.clear();
    }

    @Override
    public String toString() {
        return "Group: " + getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Groups match by id alone; a null argument or another type is unequal.
        if (!(obj instanceof Group)) {
            return false;
        }
        else {
            Group group = (Group) obj;
            return group.getId().equals(getId());
        }
    }
}
