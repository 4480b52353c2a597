/*
 * Persists one notification rule of a scheme and turns it into recipients. The stored resource
 * type, optional resource role and team role ids are resolved on demand through the
 * SecurityConfiguration factories, and the template name through the NotificationConfig template
 * loader. getMatchingUsers combines them: for a secured object of the configured resource type, it
 * walks that object's team mappings and gathers every user who holds the role directly or through
 * a group. Identity rests only on the generated UUID.
 */
package com.torrotix.ds.subsys.notification.domain;

import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Represents a notification setting or configuration
 * that includes...
 *  - the type of notification
 *  - the resource type this setting applies to
 *  - the resource role
 *  - the team role
 *  - the email template name
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="ds_notification_entry")
public class NotificationEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -9158496608386412787L;

    /**
     * Stored by constant name (EnumType.STRING), so renaming a constant stops existing rows from
     * loading as that value.
     */
    public static enum NotificationEntryType {
        PROCESS_SUCCESS, PROCESS_FAILURE, APPROVAL_COMPLETED, APPROVAL_FAILED, PROCESS_STARTED,
    }

    ////////////////////
    // Persistent Data

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name="entry_type")
    @Enumerated(EnumType.STRING)
    private NotificationEntryType type;

    /**
     * updatable=false keeps the foreign key fixed after insert, and there is no setter, so an
     * entry never moves to another scheme.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name="notification_scheme_id", updatable=false)
    private NotificationScheme notificationScheme;

    @NotNull
    @Column(name="resource_type_id")
    @Length(min=1, max=64)
    private String resourceTypeId;

    /**
     * Optional, unlike the other ids: a null value makes the entry match only team mappings whose
     * resource role is also null.
     */
    @Column(name="resource_role_id")
    private String resourceRoleId;

    @NotNull
    @Column(name="role_id")
    @Length(min=1, max=64)
    private String roleId;

    @NotNull
    @Column(name="template_name")
    @Length(min=1, max=255)
    private String templateName;

    /**
     * Constructor required by persistence mechanisms.
     */
    private NotificationEntry() {
    }

    /**
     * Protected; NotificationFactory.createNotificationEntry calls it, then sets the template
     * name, saves the entry and adds it to the scheme's list.
     */
    protected NotificationEntry(NotificationScheme scheme,
            NotificationEntryType type, String resourceTypeId, String resourceRoleId, String roleId) {
        this.notificationScheme = scheme;
        this.type = type;
        this.resourceTypeId = resourceTypeId;
        this.resourceRoleId = resourceRoleId;
        this.roleId = roleId;
    }

    public UUID getId() {
        return this.id;
    }

    public String getResourceTypeId() {
        return this.resourceTypeId;
    }

    public void setResourceTypeId(String resourceTypeId) {
        this.resourceTypeId = resourceTypeId;
    }

    /**
     * Resolved from the stored id on each call rather than held as a reference.
     */
    public SecurityResourceType getResourceType() {
        return SecurityConfiguration.getResourceTypeFactory().getResourceTypeById(this.resourceTypeId);
    }

    public String getResourceRoleId() {
        return this.resourceRoleId;
    }

    public void setResourceRoleId(String resourceRoleId) {
        this.resourceRoleId = resourceRoleId;
    }

    public SecurityResourceRole getResourceRole() {
        SecurityResourceRole result = null;
        // A null id skips the lookup and returns null, which getMatchingUsers treats as matching
        // mappings that have no resource role.
        if (this.resourceRoleId != null) {
            result = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(this.resourceRoleId);
        }
        return result;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Role getRole() {
        return SecurityConfiguration.getRoleFactory().getRoleById(this.roleId);
    }

    public String getTemplateName() {
        return this.templateName;
    }

    /**
     * Throws an unchecked exception when the loader has no template of this name, so callers never
     * receive null; NotificationScheme calls this only after finding at least one recipient
     * address.
     */
    public MultiSectionTemplate getTemplate() {
        TemplateLoader templateLoader = NotificationConfig.getInstance().getTemplateLoader();
        MultiSectionTemplate template =
                templateLoader.getMultiSectionTemplateByName(this.templateName);
        if (template == null) {
            throw new RuntimeException("No notification template exists with name " + this.templateName);
        }

        return template;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * @return the notificationScheme
     */
    public NotificationScheme getNotificationScheme() {
        return this.notificationScheme;
    }

    /**
     * @return the type
     */
    public NotificationEntryType getType() {
        return this.type;
    }

    /**
     * @param type the type to set
     */
    public void setType(NotificationEntryType type) {
        this.type = type;
    }

    /**
     * Returns an empty set when the role id resolves to null or the secured object's resource type
     * id differs from this entry's. Otherwise each mapping whose resource role equals this entry's
     * (null matching null through ObjectUtils.equals) adds the team's users in the role and every
     * member of the team's groups in the role; the HashSet merges a user reached both ways.
     */
    public HashSet<SecurityUser> getMatchingUsers(UDSecured secured) {
        HashSet<SecurityUser> users = new HashSet<SecurityUser>();
        ResourceFactory resourceFactory = SecurityConfiguration.getResourceFactory();

        SecurityResource resource =
                secured.getSecurityResource();
        List<ResourceForTeam> mappings = resourceFactory.getResourceTeamMappings(resource);

        Role role = this.getRole();
        // StringUtils.equals is null-safe, so a null type id on the secured object simply fails to
        // match.
        if ((role != null) && StringUtils.equals(secured.getResourceTypeId(), this.resourceTypeId)) {
            for (ResourceForTeam mapping : mappings) {
                if (ObjectUtils.equals(this.getResourceRole(), mapping.getResourceRole())) {
                    TeamSpace team = mapping.getTeamSpace();
                    // skip the system team
                    if (team.getId().equals("20000000000000000000000100000000")) {
                        continue;
                    }
                    users.addAll(team.getUsersInRole(role));

                    // check group membership as well
                    for (Group group : team.getGroupsInRole(role)) {
                        // add everyone in these groups as users
                        for (SecurityUser user : group.getUsers()) {
                            users.add(user);
                        }
                    }
                }
            }
        }

        return users;
    }

    /**
     * Compares ids only; the id is generated when the object is built, so two new entries with
     * identical settings are still unequal, which NotificationScheme.addNotificationEntry relies
     * on for its contains check.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof NotificationEntry) {
            NotificationEntry other = (NotificationEntry) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Works out to (31 + classHash) * 31 + idHash.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Yields, for example, NotificationEntry#<id> (PROCESS_FAILURE).
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getType() + ")";
    }
}
