package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Transient resources have an id and path, but are not persisted in the database.
 */
public class TransientResource implements ResourceBase<TransientResource> {

    private UUID id;
    private String name;
    private String path;
    private String description;
    private ResourceRole role;
    private TransientResource parent;
    private List<TransientResource> children = new ArrayList<TransientResource>();
    private PropSheet propSheet;
    private PropSheet rolePropSheet;

    /**
     * Each instance gets a fresh generated id. The name is checked for control characters, but the
     * path is stored as given and not checked against the name.
     */
    public TransientResource(String name, String path) {
        id = IDGenerator.createID();
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.path = path;
        this.propSheet = new PropSheet();
        this.rolePropSheet = new PropSheet();
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public ResourceRole getRole() {
        return role;
    }

    /**
     * Sets the role for the resource.
     * @param role the role for the resource
     */
    public void setRole(ResourceRole role) {
        this.role = role;
    }

    /**
     * Retrieves the parent resource.
     * @return The parent resource or null if one does not exist.
     */
    @Override
    public TransientResource getParent() {
        return this.parent;
    }

    /**
     * Associates the parent resource with the newly created resource.
     * @param parent the new parent Resource for the created resource
     */
    public void setParent(TransientResource parent) {
        this.parent = parent;
    }

    /**
     * Gets the properties for the role of this resource.
     * @return Property sheet associated with the role.
     */
    @Override
    public PropSheet getPropertiesForRole() {
        return this.rolePropSheet;
    }

    @Override
    public PropSheet getPropSheet() {
        return this.propSheet;
    }

    /**
     * Set a Role property
     */
    public void addRoleProperty(String name, String value) {
        this.rolePropSheet.setPropValue(name, value);
    }

    /**
     * Set a property
     */
    public void addProperty(String name, String value) {
        this.propSheet.setPropValue(name, value);
    }

    /**
     * Determines the relative path of this resource.
     * @return The path, but with the first path name removed.
     */
    public String getRelativePath() {
        // Drops the first path segment, e.g. "/top/a/b" becomes "/a/b", and "/top" becomes "".
        String relativePath = getPath().replaceFirst("/", "");
        if (relativePath.indexOf('/') > -1) {
            relativePath = relativePath.substring(relativePath.indexOf('/'));
        } else {
            relativePath = "";
        }
        return relativePath;
    }

    /**
     * Creates the default child folders of the role that are not yet present.
     * @return the newly created resources
     */
    @Override
    public Collection<TransientResource> createDefaultChildren() {
        // Only default folders the role names and no existing child already has are created;
        // existing children are never replaced, and a resource without a role gets none.
        Set<TransientResource> created = new HashSet<TransientResource>();
        if (role == null) {
            return created; // no role, no children
        }

        // determine what children are needed
        Set<String> defaultChildren = role.getDefaultChildFolders();
        Set<String> childrenToCreate = new HashSet<String>();

        SecurityUser curUser = UserLookup.getUser();
        try {
            // Lookups run as the system user; the caller's user is restored in finally even if a
            // lookup throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            List<TransientResource> children = getChildren();
            for (String childName : defaultChildren) {
                boolean found = false;
                for (TransientResource child : children) {
                    if (child.getName().equals(childName)) {
                        found = true;
                        break; // stop looking, child is found
                    }
                }
                if (!found) {
                    childrenToCreate.add(childName); // create if not found
                }
            }
        }
        finally {
            // regardless, replace the current user
            UserLookup.setUser(curUser);
        }

        // create the resources and add to parent
        for (String childName : childrenToCreate) {
            // The factory sets the child's parent and gives it the path of this resource + "/" +
            // name.
            TransientResource childResource = getTransientResourceFactory().createTransientResource(childName, this);
            this.children.add(childResource);
            created.add(childResource);
        }
        return created;
    }

    /**
     * Gets a list of all the children of this Resource.
     * @return List of children Resources to this resource.
     */
    @Override
    public List<TransientResource> getChildren() {
        // Returns the backing list itself, so changes made by callers change this resource's
        // children.
        return children;
    }

    /**
     * Get the TransientResourceFactory for use by TransientResources.
     * @return the TransientResourceFactory.
     */
    private TransientResourceFactory getTransientResourceFactory() {
        return FactoryLookup.getTransientResourceFactory();
    }
}
