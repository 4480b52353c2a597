/*
 * Persists a named, secured template that may extend one parent template and may belong to an
 * application; templates tied to an application are the "blueprints" of the error messages.
 * Construction validates the name, checks that it is not already in use, and then does one of two
 * things: for a root template it creates a base Resource, and for a child it links its PropSheet
 * to the parent's. Deletion is soft: a non-zero ghostedDate marks the row deleted. Security checks
 * for blueprints use the application instead of this entity's own security resource, and factories
 * are fetched from FactoryLookup on every call.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The unique constraint pairs name with ghosted_date, so only one live row (ghosted_date 0) per
 * name is allowed, while ghosted rows differ by their deletion timestamps; the constraint does not
 * include the application.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="ds_resource_template", uniqueConstraints={
    @UniqueConstraint(columnNames={"name", "ghosted_date"})})
public class ResourceTemplate
    extends SecuredAbstractEntity<UUID> {

    /************************************
     * static variables.
     ************************************/
    private static final long serialVersionUID = -88268645372158769L;

    /************************************
     * member variables.
     ************************************/
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    @NotNull
    @Column(name="name")
    @Length(max=255)
    private String name;
    @Column(name="description")
    @Length(max=1000)
    private String description;
    // Zero means live; ResourceTemplateFactory.deleteResourceTemplate stores the deletion time in
    // milliseconds here.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate = 0;

    // Not updatable, so the parent chosen in the constructor is fixed for the life of the row.
    @ManyToOne
    @JoinColumn(name="parent_id", updatable = false)
    private ResourceTemplate parentResourceTemplate;

    // Inverse side of parentResourceTemplate, read by getAllDescendantTemplatesAndSelf; nothing in
    // this class adds to it.
    @OneToMany(mappedBy="parentResourceTemplate")
    private Set<ResourceTemplate> childResourceTemplates = new HashSet<ResourceTemplate>();

    @ManyToOne
    @JoinColumn(name="application_id", updatable = false)
    private Application application;

    // Created eagerly so it is never null; saves and deletes cascade from the template to this
    // definition.
    @NotNull
    @OneToOne
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name="prop_sheet_def_id", updatable = false)
    private PropSheetDef propSheetDef = new PropSheetDef();

    // Same ownership as propSheetDef; for a child template the constructor makes the parent's
    // PropSheet its template.
    @NotNull
    @OneToOne
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name="prop_sheet_id", updatable = false)
    private PropSheet propSheet = new PropSheet();

    /************************************
     * Constructors
     ************************************/
    public ResourceTemplate() {

    }

    // name and application must be assigned before checkForDuplicates, because the lookup is
    // scoped by this.application; an invalid or duplicate name throws before any Resource is
    // created.
    protected ResourceTemplate(String name, SecurityResource resource,
                               ResourceTemplate parent, Application application) {
        super(resource);
        Validate.validateSafePathName(name);
        this.name = name;
        this.application = application;
        checkForDuplicates();

        // A root template gets its own base Resource named after it, with a new Resource security
        // resource and default children, and the resource is pointed back at this template;
        // setName later uses that back-link to decide whether to rename it.
        if (parent == null) {
            SecurityResource resourceSecResource = getResourceFactory().
                                        createResourceForSecured(Resource.class, name);
            Resource baseResource = getResourceFactory().
                                       createResource(name, null, resourceSecResource, true);
            baseResource.createDefaultChildren();
            baseResource.setResourceTemplate(this);
        }
        else {
            parentResourceTemplate = parent;

            // Extend parent prop sheet
            getPropSheet().setTemplate(parent.getPropSheet());

            // Must extend from a template that is in the same application
            // or extend from a resource template that does not have an application.
            if (parent.application != null && this.application != null &&
                !parent.application.equals(this.application)) {
                // Parent in application A and child in application B fails here; a parent with no
                // application may be extended by any template, and a parent and child in the same
                // application pass.
                throw new RuntimeException(
                    "Resource Templates cannot have a parent from a different application.");
            }

            // Application-less Resource Template cannot have a blueprint from an
            // application as its parent
            if (parent.application != null && this.application == null) {
                // Parent in application A with an application-less child fails here; the prop
                // sheet link above has already been set when either exception is thrown.
                throw new RuntimeException(
                    "Resource Templates cannot have a blueprint as a parent.");
            }
        }
    }


    /************************************
     * member functions.
     ************************************/
    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    // Does nothing when the name is unchanged; validation and the duplicate check run before
    // anything is modified, so a rejected name leaves the template, its security resource and its
    // base resource as they were.
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            Validate.validateSafePathName(name);
            checkForDuplicates(name);
            getSecurityResource().setName(name);
            // Check if this template's resource is the base resource in this
            // hierarchy. If so, rename the resource to match the new name.
            Resource resource = getResource();
            // The Resource is renamed only when it records this template as its owner.
            if (this.equals(resource.getResourceTemplate())) {
                SecurityUser user = UserLookup.getUser();
                try {
                    // The rename runs as the system user so the caller's permissions on the
                    // Resource do not block it; finally restores the caller even when setName
                    // throws.
                    UserLookup.setUser(UserLookup.getSystemUser());
                    resource.setName(name);
                }
                finally {
                    UserLookup.setUser(user);
                }
            }
            this.name = name;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Queried through the factory on every call; the result is not stored on the entity.
    public Resource getResource() {
        return getResourceFactory().getBaseResourceForTemplate(this);
    }

    public boolean isDeleted(){
        return ghostedDate != 0;
    }

    // Set-once: any call after a non-zero value throws, while calls made while it is still 0 may
    // store any value, including 0.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException(
                    "Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    public Application getApplication() {
        return this.application;
    }

    public ResourceTemplate getParentResourceTemplate() {
        return parentResourceTemplate;
    }

    // Follows parent links to the top; returns this when there is no parent.
    public ResourceTemplate getRootResourceTemplate() {
        ResourceTemplate result = this;
        while (result.getParentResourceTemplate() != null) {
            result = result.getParentResourceTemplate();
        }
        return result;
    }

    // Ordered from self up to the root, e.g. C extends B extends A gives [C, B, A].
    public List<ResourceTemplate> getAllAncestorTemplatesAndSelf() {
        List<ResourceTemplate> result = new ArrayList<ResourceTemplate>();
        ResourceTemplate current = this;
        while (current != null) {
            result.add(current);
            current = current.getParentResourceTemplate();
        }
        return result;
    }

    // Depth-first preorder over the mapped children collection, so ghosted children are included
    // as well, unlike the factory's child queries.
    public List<ResourceTemplate> getAllDescendantTemplatesAndSelf() {
        List<ResourceTemplate> result = new ArrayList<ResourceTemplate>();
        result.add(this);
        for (ResourceTemplate child : childResourceTemplates) {
           result.addAll(child.getAllDescendantTemplatesAndSelf());
        }
        return result;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public PropSheet getPropSheet() {
        return propSheet;
    }

    /**
     * Returns a map of resource paths to PropSheetDefs for all of the resources
     * that are derived from this resource template.
     *
     * @return a map of resource paths to PropSheetDefs for all of the resources
     * that are derived from this resource template.
     */
    public Map<String, PropSheetDef> getResourcePropSheetDefs() {
        Map<String, PropSheetDef> result = new HashMap<String, PropSheetDef>();

        // Resources without a PropSheetDef are skipped; if two resources report the same path, the
        // later one overwrites the earlier.
        for (Resource resource : getResourceFactory().getAllResourcesForResourceTemplate(this)) {
            PropSheetDef propSheetDef = resource.getPropSheetDef();
            if (propSheetDef != null) {
                result.put(resource.getPath(), propSheetDef);
            }
        }

        return result;
    }

    // For a blueprint the requested action is ignored and only "Manage Blueprints" on the
    // application counts; otherwise the inherited check on this entity's security resource is
    // used.
    @Override
    public boolean hasAction(Action action) {
        boolean result = false;

        if (this.application != null) {
            result = this.application.hasAction("Manage Blueprints");
        }
        else {
            result = super.hasAction(action);
        }
        return result;
    }

    @Override
    public boolean hasAction(String actionName) {
        // Resolves the name to an Action for this entity's resource type, then delegates so the
        // blueprint rule also applies to name-based checks.
        Action action = SecurityConfiguration.getActionFactory()
                .getActionByNameAndResourceType(actionName, getResourceType());
        return this.hasAction(action);
    }

    // Read access on a blueprint follows read access on its application.
    @Override
    public boolean hasRead(){
        boolean result = false;
        if (this.application != null) {
            result = this.application.hasRead();
        }
        else {
            result = super.hasRead();
        }
        return result;
    }

    /**
     * Removes the first occurrence of "/" followed by the name of the oldest
     * ancestor template from the given path.
     */
    public String getPathWithoutOldestAncestorTemplate(String resTempPath) {
        // Same walk as getRootResourceTemplate; Pattern.quote makes regex characters in the name
        // literal, and the match is not anchored, e.g. root "web" turns "/web/conf" into "/conf".
        ResourceTemplate template = this;
        while (template.getParentResourceTemplate() != null) {
            template = template.getParentResourceTemplate();
        }
        String escapedResTemplateName = Pattern.quote(template.getName());
        resTempPath = resTempPath.replaceFirst("/" + escapedResTemplateName, "");

        return resTempPath;
    }

    /**
     * Makes sure that there are no duplicates within the specified scope.
     * @throws TranslatableException if another template already uses the name
     */
    private void checkForDuplicates() {
        checkForDuplicates(name);
    }

    // Runs as the system user because getResourceTemplateForName asserts read access on the match,
    // which would otherwise throw for a caller who cannot read the existing template; only live
    // templates in the same application scope (or application-less ones) are considered, and a
    // match equal to this is ignored.
    private void checkForDuplicates(String name) {
        SecurityUser currentUser = UserLookup.getUser();

        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            ResourceTemplate duplicateCheck = getResourceTemplateFactory().getResourceTemplateForName(name, this.application);
            if (duplicateCheck != null && !duplicateCheck.equals(this)) {
                throw new TranslatableException("The name %s is already in use by another resource template.", name);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }

    // Same factory query that getResourcePropSheetDefs iterates over.
    public List<Resource> getAllResources() {
        return getResourceFactory().getAllResourcesForResourceTemplate(this);
    }
}
