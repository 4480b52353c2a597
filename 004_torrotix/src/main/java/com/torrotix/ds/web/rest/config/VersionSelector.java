/*
 * A stored selector ties a selector string to a component, a required environment, and optionally
 * a snapshot and an application process request. It turns that string into a list of Version
 * objects when the list is first asked for. getVersionList resolves lazily and caches the result
 * in a transient field, and setValue and setComponent clear that cache so the next read resolves
 * again. Resolution first tries the whole value as a version id or version name. Only if neither
 * matches does it parse the value as "type/argument" and pick a lookup by the type.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Instances are held in Hibernate's second-level cache region "deployServerCache" with read-write
 * concurrency.
 */
@Cache(
    usage = CacheConcurrencyStrategy.READ_WRITE,
    region = "deployServerCache"
)
@Entity
@Table(name = "rt_version_selector")
public class VersionSelector extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -9158496608386412787L;
    private static final Logger log = Logger.getLogger(VersionSelector.class);
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * Holds either a version UUID or name, or a "type/argument" selector; it must be 1 to 255
     * characters.
     */
    @NotNull
    @Column(name = "value")
    @Length(min=1, max=255)
    private String value;
    
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "component_id")
    private Component component;
    
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "environment_id")
    private Environment environment;
    
    /**
     * Nullable; only the "allInSnapshot" selector reads it, and that branch needs it to be set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "snapshot_id")
    private Snapshot snapshot;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "application_process_request_id")
    private ApplicationProcessRequest request;
    
    /**
     * Cache of the resolved versions; null means not yet resolved, and being transient it is not
     * stored with the entity.
     */
    private transient List<Version> versionList = null;
    
    /**
     * Both public constructors chain here, so every instance gets a freshly generated id.
     */
    private VersionSelector() { 
        id = IDGenerator.createID();
    }

    public VersionSelector(Environment environment, Snapshot snapshot, Component component,
            String value, ApplicationProcessRequest req) {
        this();
        this.value = value;
        this.component = component;
        this.environment = environment;
        this.snapshot = snapshot;
        this.request = req;
    }

    /**
     * A selector built this way has no snapshot, so an "allInSnapshot" value ends in the wrapped
     * resolution error.
     */
    public VersionSelector(Environment environment, Component component,
            String value, ApplicationProcessRequest req) {
        this();
        this.value = value;
        this.component = component;
        this.environment = environment;
        this.snapshot = null;
        this.request = req;
    }

    /**
     * Resolves once and reuses the cached list until setValue or setComponent clears it, returning
     * a read-only view so callers cannot change the cache.
     */
    public List<Version> getVersionList() {
        if (versionList == null) {
            try {
                resolveVersions();
            }
            catch (RuntimeException e) {
                // resolveVersions has already replaced the cache with a partly filled list, so it
                // is reset here and the next call retries instead of returning that partial
                // result.
                versionList = null;
                throw e;
            }
        }
        return Collections.unmodifiableList(versionList);
    }
    
    public ApplicationProcessRequest getApplicationProcessRequest() {
        return request;
    }
    
    @Override
    public UUID getId() {
        return id;
    }
    
    private void resolveVersions() {
        versionList = new ArrayList<Version>();
        
        Version plainVersion = null;
        try {
            // UUID.fromString throws IllegalArgumentException for non-UUID text such as "1.0.2",
            // which then falls to the name lookup below.
            UUID versionId = UUID.fromString(value);
            plainVersion = DeployConfigFactory.getInstance().getVersionForId(versionId);
        }
        catch(IllegalArgumentException e) {
            // We'll get here if value wasn't a UUID, so just fall through.
        }
        // Reached when the value is not a UUID or no version has that id.
        if (plainVersion == null) {
            plainVersion = component.getVersion(value);
        }
        // A plain match wins over selector parsing, so a version literally named "latest" is
        // returned alone rather than the component's newest version.
        if (plainVersion != null) {
            versionList.add(plainVersion);
        }
        else {
            long start = System.currentTimeMillis();
            try {
                int slashLocation = value.indexOf("/");

                // A value with no slash is read as if "/" were appended, so the whole value becomes
                // the type and selectorValue is "". For example, "latest" is read as "latest/".
                if (slashLocation == -1) {
                    slashLocation = value.length();
                }

                String type = value.substring(0, slashLocation);

                String selectorValue = "";

                // For "allWithStatus/Approved" the slash is at 13, giving type "allWithStatus" and
                // selectorValue "Approved"; for "latest/" the length 7 exceeds 6 and the argument
                // is "".
                if (value.length() > slashLocation) {
                    selectorValue = value.substring(slashLocation + 1);
                }

                // The argument gets the same id-then-name lookup as the plain path, but here a
                // miss throws instead of trying other selector types.
                if (type.equals("version")) {
                    Version version = null;
                    try {
                        UUID versionId = UUID.fromString(selectorValue);
                        version = DeployConfigFactory.getInstance().getVersionForId(versionId);
                    }
                    catch(IllegalArgumentException e) {
                        // We'll get here if selectorValue wasn't a UUID, so just fall through.
                        version = null;
                    }
                    if (version == null) {
                        version = component.getVersion(selectorValue);
                    }
                    if (version == null) {
                        throw new RuntimeException("Could not find version for selector \""
                                + value + "\"");
                    }
                    versionList.add(version);
                } else if (type.equals("latestVersion") || type.equals("latest") || type.equals("newest")) {
                    Version latestVersion =
                        DeployConfigFactory.getInstance().getLatestVersionForComponent(component);
                    // No latest version yields an empty list, not an error.
                    if (latestVersion != null) {
                        versionList.add(latestVersion);
                    }
                } else if (type.equals("allInEnvironment") && environment != null) {
                    // Keeps the versions of inventory entries whose status string equals the
                    // argument, dropping repeats via equals so each version appears once, in
                    // inventory order; a null environment skips this branch and leaves the list
                    // empty.
                    List<DesiredInventoryEntry> entries =
                        environment.getDesiredInventoryForComponent(component);
                    for (DesiredInventoryEntry entry : entries) {
                        if (entry.getStatus().equals(selectorValue)) {
                            Version version = DeployConfigFactory.getInstance().getVersionForId(
                                    entry.getVersionUuid());
                            if (!versionList.contains(version)) {
                                versionList.add(version);
                            }
                        }
                    }
                } else if (type.equals("reverseAllInEnvironment") && environment != null) {
                    // Builds the same list as "allInEnvironment", then reverses it.
                    List<DesiredInventoryEntry> entries =
                        environment.getDesiredInventoryForComponent(component);
                    for (DesiredInventoryEntry entry : entries) {
                        if (entry.getStatus().equals(selectorValue)) {
                            Version version = DeployConfigFactory.getInstance().getVersionForId(
                                    entry.getVersionUuid());
                            if (!versionList.contains(version)) {
                                versionList.add(version);
                            }
                        }
                    }
                    // Reverse the order of allInEnvironment
                    Collections.reverse(versionList);
                } else if (type.equals("allInSnapshot")) {
                    // A null snapshot makes this line throw, which the catch below wraps.
                    versionList.addAll(snapshot.getVersionsForComponent(component));
                } else if (type.equals("allWithStatus")) {
                    // The argument is a status name looked up through StatusFactory.
                    Status status = StatusFactory.getInstance().getVersionStatus(selectorValue);
                    versionList.addAll(component.getVersionsWithStatus(status));
                } else if (type.equals("latestWithStatus")) {
                    Status status = StatusFactory.getInstance().getVersionStatus(selectorValue);
                    // No version with that status yields an empty list.
                    Version version = component.getLatestVersionWithStatus(status);
                    if (version != null) {
                        versionList.add(version);
                    }
                }
                // Also reached for a type matching no branch, which leaves the list empty without
                // an error.
                log.debug(String.format("Retrieving versions of type: " + type + " took: %d miliseconds", System.currentTimeMillis() - start));
            }
            catch(Exception e) {
                // Every failure is wrapped here, including the "Could not find version" exception
                // from the "version" branch, so callers see the selector value with the original
                // cause.
                throw new RuntimeException("Error resolving version selector \"" + value + "\"", e);
            }
        }
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
        // The value drives resolution, so the cached list is dropped and rebuilt on the next
        // getVersionList call.
        this.versionList = null;
    }

    /**
     * @return the environment
     */
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * @return the snapshot
     */
    public Snapshot getSnapshot() {
        return snapshot;
    }

    /**
     * @return the component
     */
    public Component getComponent() {
        return component;
    }

    /**
     * @param component the component to set
     */
    public void setComponent(Component component) {
        this.component = component;
        // Lookups are made against the component, so the cache must be cleared when it changes.
        this.versionList = null;
    }

    public void setApplicationProcessRequest(ApplicationProcessRequest req) {
        // The request plays no part in resolution, so the cached list is kept.
        this.request = req;
    }

}
