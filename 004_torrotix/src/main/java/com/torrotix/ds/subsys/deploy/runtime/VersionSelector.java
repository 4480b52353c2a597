package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * This class represents a component version selection, stored as a single string.  VersionSelectors are
 * associated with application process requests, and each one resolves which Versions of its component apply.
 */
@Entity
@Table(name = "rt_version_selector")
@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
public class VersionSelector extends AbstractEntity<UUID> {
    /**
     * Serial version UID for this class.
     */
    private static final long serialVersionUID = -9158496608386412787L;

    /**
     * Log4j logger.
     */
    private static final Logger log = Logger.getLogger(VersionSelector.class);

    /**
     * Strings to represent the version selector prefixes used by the serialized selector strings.
     */
    private static final String LATEST_WITH_STATUS = "latestWithStatus";
    private static final String ALL_WITH_STATUS = "allWithStatus";
    private static final String ALL_IN_SNAPSHOT = "allInSnapshot";
    private static final String REVERSE_ALL_IN_ENVIRONMENT = "reverseAllInEnvironment";
    private static final String ALL_IN_ENVIRONMENT = "allInEnvironment";
    private static final String NEWEST = "newest";
    private static final String LATEST = "latest";
    private static final String LATEST_VERSION = "latestVersion";
    private static final String VERSION = "version";

    /**
     * The list of valid version selector prefixes.
     * <p>
     * A version selector value is a single string made of a prefix and an optional value after a slash.  The
     * purpose of this class is to parse that string into a collection of Version objects.
     */
    private static final String[] VALID_SELECTOR_PREFIXES = new String[] {
        ALL_IN_ENVIRONMENT,
        ALL_IN_SNAPSHOT,
        ALL_WITH_STATUS,
        LATEST,
        LATEST_VERSION,
        LATEST_WITH_STATUS,
        NEWEST,
        REVERSE_ALL_IN_ENVIRONMENT,
        VERSION,
    };

    /**
     * Checks the string for a recognized non-specific version selector prefix.
     * <p>
     * The specific version prefix "version/" is not counted as non-specific.
     *
     * @param selector The string to check.
     *
     * @return true if the selector starts with a recognized prefix other than "version", false otherwise.
     */
    public static boolean isValidNonSpecificVersion(String selector) {
        // A prefix is the text before the first slash, or the whole string when there is no slash.
        // For example, "latestWithStatus/Approved" and "latest" both give true. "version/1.0",
        // "version", "unknown/x", null and "" all give false.
        boolean result = false;

        if (!StringUtils.isEmpty(selector)) {
            int slashLoc = selector.indexOf("/");
            if (slashLoc < 0) {
                slashLoc = selector.length();
            }

            String prefix = selector.substring(0, slashLoc);

            for (String validSelectorPrefix : VALID_SELECTOR_PREFIXES) {
                if (validSelectorPrefix.equals(prefix)) {
                    // "version" is a known prefix but names a specific version, so the loop stops
                    // here with the result still false.
                    if (!validSelectorPrefix.equals(VERSION)) {
                        result = true;
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Prefixes a version id or name with the version selector prefix for "version/".
     *
     * @param versionIdOrName  The String id or name of the version to get the version selector form for.
     *
     * @return The version prefixed with version/.
     */
    public static String addVersionPrefix(String versionIdOrName) {
        // The VERSION branch of resolveVersions reads this form back. For example, "1.0" becomes
        // "version/1.0".
        return VERSION + "/" + versionIdOrName;
    }

    /**
     * The unique static identifier for this object.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * Value of the version selection.
     */
    @NotNull
    @Column(name = "value")
    @Length(min = 1, max = 255)
    private String value;

    /**
     * Component version selector applies to.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "component_id")
    private Component component;

    /**
     * Environment to look in.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "environment_id")
    private Environment environment;

    /**
     * Snapshot to look in.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "snapshot_id")
    private Snapshot snapshot;

    /**
     * The request that this selector is associated with.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "application_process_request_id")
    private ApplicationProcessRequest request;

    /**
     * Versions that this selector has been resolved to.
     */
    private transient List<Version> versionList = null;

    /**
     * Constructor.
     */
    @SuppressWarnings("unused")
    private VersionSelector() {
        // no-op
    }

    /**
     * Creates a version selector that will resolve its versions based on the snapshot/component/value relationship.
     *
     * @param environment  environment to look in.
     * @param snapshot     snapshot to look in
     * @param component    component that applies to.
     * @param value        value of the selector
     * @param req          application process request the selector is associated with
     */
    public VersionSelector(Environment environment, Snapshot snapshot, Component component, String value,
            ApplicationProcessRequest req) {
        // Only selectors built with this constructor have a snapshot, so only they can resolve
        // "allInSnapshot".
        this.value = value;
        this.component = component;
        this.environment = environment;
        this.snapshot = snapshot;
        this.request = req;
    }

    /**
     * Creates a version selector that will resolve its versions based on the environment/component/value relationship.
     *
     * @param environment  environment to look in.
     * @param component    component that applies to.
     * @param value        value of the selector.
     * @param req          application process request the selector is associated with.
     */
    public VersionSelector(Environment environment, Component component, String value,
            ApplicationProcessRequest req) {
        this.value = value;
        this.component = component;
        this.environment = environment;
        // With no snapshot, an "allInSnapshot" value fails during resolution and is rethrown as a
        // RuntimeException.
        this.snapshot = null;
        this.request = req;
    }

    /**
     * Retrieves the factory that builds Version objects.
     *
     * @return VersionFactory.
     */
    private VersionFactory getVersionFactory() {
        // The factory is looked up on every call and is never held in a field.
        return FactoryLookup.getVersionFactory();
    }

    /**
     * Gets a list of the current versions represented by the version selectors value.
     *
     * @return the versions for this selector.
     */
    public List<Version> getVersionList() {
        // Versions are resolved on the first call and kept in a transient field, so they are never
        // persisted. setValue and setComponent clear the kept list, so the next call resolves again.
        if (versionList == null) {
            try {
                resolveVersions();
            }
            catch (RuntimeException e) {
                versionList = null;
                throw e;
            }
        }

        // Callers get a read-only view, so the cached list cannot be changed from outside.
        return Collections.unmodifiableList(versionList);
    }

    /**
     * @return the request associated with this version selector
     */
    public ApplicationProcessRequest getApplicationProcessRequest() {
        return this.request;
    }

    /**
     * UUID id.
     *
     * @return UUID the UUID.
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Inspect the selector value and determine what versions are applicable to this component and selector.
     */
    private void resolveVersions() {
        // 1st level check: looking to resolve a version by id
        versionList = new ArrayList<Version>();
        // Resolution order is: the whole value as a version id, then the whole value as a version
        // name, then the value as a prefix selector. A version actually named "latest" therefore
        // wins over the "latest" selector.
        Version plainVersion = null;

        // if parsing the value as a UUID does not work, catch the exception and let plainVersion be null
        try {
            // Any text that is not a UUID throws IllegalArgumentException, which is caught so that
            // the name lookup can run next.
            UUID versionId = UUID.fromString(value);
            plainVersion = this.getVersionFactory().getVersionForId(versionId);
        }
        catch (IllegalArgumentException ex) {
            // case below will handle it
        }

        // 2nd level check is looking to resolve a version by name
        if (plainVersion == null) {
            plainVersion = component.getVersion(value);
        }

        // if found a plain version, add it to the version list
        if (plainVersion != null) {
            versionList.add(plainVersion);
        }
        else {
            // get versions using filter
            long start = System.currentTimeMillis();
            try {
                // 3rd level check looking to resolve versions by selector
                int slashLocation = value.indexOf("/");
                // With no slash, the whole value is the type and the selector value is empty, as if
                // "/" were appended; the value field itself is left as it is.
                if (slashLocation == -1) {
                    slashLocation = value.length();
                }
                String type = value.substring(0, slashLocation);
                String selectorValue = "";
                // A trailing slash, or no slash, gives "".
                if (value.length() > slashLocation) {
                    selectorValue = value.substring(slashLocation + 1);
                }

                // Inside "version/", the text after the slash is tried as an id first and then as
                // a name. A miss throws here, and the outer catch wraps that error.
                if (type.equals(VERSION)) {
                    // look for a version matching either name or id
                    Version version = null;
                    try {
                        UUID versionId = UUID.fromString(selectorValue);
                        version = this.getVersionFactory().getVersionForId(versionId);
                    }
                    catch (IllegalArgumentException ex) {
                        version = null;
                    }

                    if (version == null) {
                        version = component.getVersion(selectorValue);
                    }

                    if (version == null) {
                        throw new RuntimeException("Could not find version for selector \"" + value + "\"");
                    }

                    versionList.add(version);
                }
                else if (type.equals(LATEST_VERSION) || type.equals(LATEST) || type.equals(NEWEST)) {
                    Version latestVersion = getComponentFactory().getLatestVersionForComponent(component);
                    if (latestVersion != null) {
                        versionList.add(latestVersion);
                    }
                }
                else if ((type.equals(ALL_IN_ENVIRONMENT) || type.equals(REVERSE_ALL_IN_ENVIRONMENT))
                        && (environment != null)) {
                    HashSet<Version> versionSet = new HashSet<>();
                    List<DesiredInventoryEntry> entries
                        = environment.getDesiredInventoryForComponent(component);

                    for (DesiredInventoryEntry entry : entries) {
                        // when a status is given, skip entries whose status does not match it
                        if (!(StringUtils.isEmpty(selectorValue) || entry.getStatus().equals(selectorValue))) {
                            continue;
                        }
                        Version version = this.getVersionFactory().getVersionForId(
                                entry.getVersionUuid());
                        // The set drops a version seen in more than one entry. The list keeps the
                        // order of first appearance, which the reverse form then flips.
                        if (versionSet.add(version)) {
                            versionList.add(version);
                        }
                    }

                    if (type.equals(REVERSE_ALL_IN_ENVIRONMENT)) {
                        Collections.reverse(versionList);
                    }
                }
                else if (type.equals(ALL_IN_SNAPSHOT)) {
                    versionList.addAll(snapshot.getVersionsForComponent(component));
                }
                else if (type.equals(ALL_WITH_STATUS)) {
                    // The text after the slash is taken as the status name. For example,
                    // "allWithStatus/Approved" looks up the status "Approved".
                    Status status = getStatusFactory().getVersionStatus(selectorValue);
                    versionList.addAll(component.getVersionsWithStatus(status));
                }
                else if (type.equals(LATEST_WITH_STATUS)) {
                    Status status = getStatusFactory().getVersionStatus(selectorValue);
                    Version version = component.getLatestVersionWithStatus(status);
                    if (version != null) {
                        versionList.add(version);
                    }
                }

                // An unrecognized type reaches this point with an empty list and no error.
                log.debug(String.format(
                        "Retrieving versions of type: " + type + " took: %d miliseconds",
                        (System.currentTimeMillis() - start)));

            }
            catch (Exception ex) {
                // Every failure here is rethrown with the selector text, including the "Could not
                // find version" error.
                throw new RuntimeException("Error resolving version selector \"" + value + "\"", ex);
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
        this.versionList = null;
    }

    /**
     * @param req set the application process request associated with this version selector
     */
    public void setApplicationProcessRequest(ApplicationProcessRequest req) {
        this.request = req;
    }

    /**
     * Retrieves an instance of StatusFactory.
     *
     * @return StatusFactory.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    /**
     * Retrieves an instance of ComponentFactory.
     *
     * @return ComponentFactory.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
