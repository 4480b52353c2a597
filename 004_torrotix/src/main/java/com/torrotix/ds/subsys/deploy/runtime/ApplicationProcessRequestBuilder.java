/*
 * Collects, in a mutable object, everything the ApplicationProcessRequest constructor reads: the
 * process, a snapshot or individual version mappings, version selectors, the only-changed flag,
 * description, deployment request and submitted date. One constructor copies an existing request,
 * including its "/originalRequest/" properties, for a rerun; the other starts from a process and
 * an environment. A snapshot and individual mappings exclude each other: setSnapshot fails once
 * mappings exist, and addVersionMapping fails once a snapshot is set. setSnapshot can also replace
 * the process with the version the snapshot names.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *  Creates a builder for an application process request.  This class is not thread-safe.
 */
public class ApplicationProcessRequestBuilder
    extends ProcessRequestBuilderBase {

    // - - Instance
    private ApplicationProcess process;
    private DeploymentRequest deploymentRequest = null;
    /**
     * Defaults to true unless copied from an original request or set.
     */
    private boolean onlyChanged = true;
    private String description = null;
    /**
     * Defaults to the moment the builder was created; setSubmittedDate ignores null.
     */
    private Date submittedDate = new Date();
    private Snapshot snapshot = null;
    private final List<VersionMapping> versionMappings = new ArrayList<VersionMapping>();
    private final List<VersionSelector> versionSelectors = new ArrayList<VersionSelector>();
    private final ApplicationProcessFactory applicationProcessFactory;

    // - - -

    public ApplicationProcessRequestBuilder(SecurityUser user, ApplicationProcessRequest originalRequest) {
        super(user, originalRequest.getEnvironment());

        applicationProcessFactory =
            FactoryLookup.getApplicationProcessFactory();

        // A deleted environment is rejected with a TranslatableException before anything is
        // copied.
        if (originalRequest.getEnvironment().isDeleted()) {
            throw new TranslatableException("Cannot run application process on deleted environment");
        }

        Check.nonNull(user, "user");
        Check.nonNull(originalRequest, "original request");

        this.process = originalRequest.getApplicationProcess();
        this.onlyChanged = originalRequest.isOnlyChanged();
        this.description = originalRequest.getDescription();
        // The original's mapping and selector objects are added themselves, not copies.
        this.versionMappings.addAll(originalRequest.getVersionMappingList());
        for (VersionSelector selector : originalRequest.getVersionSelectorList()) {
            this.versionSelectors.add(selector);
        }
        this.snapshot = originalRequest.getSnapshot();
        this.deploymentRequest = originalRequest.getDeploymentRequest();

        // Properties are read as the system user; the caller's user is restored in the finally
        // block even when reading fails.
        PropertyContext origContext = originalRequest.getContext();
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            Map<String, String> propMap = origContext.getPropertiesByPath("/originalRequest/");
            SecurePropSet secureValues = origContext.getSecureValues();

            for (Map.Entry<String, String> entry : propMap.entrySet()) {
                // A property is marked secure when its value appears among the original context's
                // secure values.
                boolean secure = secureValues.contains(entry.getValue());
                setProperty(entry.getKey(), entry.getValue(), secure);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    public ApplicationProcessRequestBuilder(SecurityUser user, ApplicationProcess process,
            Environment environment) {

        // Starts a fresh request; the environment must not be deleted and the process must not be
        // null.
        super(user, environment);
        applicationProcessFactory =
                FactoryLookup.getApplicationProcessFactory();
        if (environment.isDeleted()) {
            throw new TranslatableException("Cannot run application process on deleted environment");
        }

        Check.nonNull(process, "application process");

        this.process = process;
    }

    public ApplicationProcess getApplicationProcess() {
        return this.process;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return String description
     */
    public String getDescription() {
        return description;
    }

    public DeploymentRequest getDeploymentRequest() {
        return deploymentRequest;
    }

    public void setOnlyChanged(boolean onlyChanged) {
        this.onlyChanged = onlyChanged;
    }

    public boolean isOnlyChanged() {
        return onlyChanged;
    }

    /**
     * Setting null is also refused once mappings exist. Example: after a snapshot with mappings is
     * set, those mappings fill the list, so a second setSnapshot call throws
     * UnsupportedOperationException.
     */
    public void setSnapshot(Snapshot snapshot) {
        if (!versionMappings.isEmpty()) {
            throw new UnsupportedOperationException("Cannot set a snapshot on a request which is using individual version mappings already.");
        }
        this.snapshot = snapshot;

        // Read before the process may be replaced, so both branches compare against the original
        // process.
        final int processRelativeVersion = process.getPersistenceData()
                .getRelativeVersion();
        final int processVersionCount = process.getPersistenceData()
                .getVersionCount();
        final String path = process.getPersistenceData()
                .getPath();
        if (snapshot != null) {
            Integer snapshotProcessVersion = snapshot.getConfigurationVersionForPath(path);
            // When the snapshot gives a version other than -1 that differs from the current
            // relative version, the process at that path is loaded at the snapshot's version.
            if (snapshotProcessVersion != -1 && snapshotProcessVersion != processRelativeVersion) {
                process = applicationProcessFactory.getApplicationProcessForPath(path, snapshotProcessVersion);
            }

            // Mappings are copied from the snapshot only for components the possibly reloaded
            // process does not preset.
            for (VersionMapping mapping : snapshot.getVersionMappingList()) {
                Component component = mapping.getComponentVersion().getComponent();
                if (process.getVersionPresetForComponent(component) == null) {
                    versionMappings.add(new VersionMappingImpl(mapping.getComponentVersion()));
                }
            }
        }
        else if (processRelativeVersion != processVersionCount) {
            process = applicationProcessFactory.getApplicationProcessForPath(path, -1);
        }
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public void addVersionMapping(Version version) {
        // Throws once a snapshot is set, which keeps the two ways of choosing versions apart.
        if (snapshot != null) {
            throw new UnsupportedOperationException("Cannot set an individual version mapping on a request which is using a snapshot already.");
        }

        this.versionMappings.add(new VersionMappingImpl(version));
    }

    public List<VersionMapping> getVersionMappingList() {
        return Collections.unmodifiableList(versionMappings);
    }

    public List<VersionSelector> getVersionSelectorList() {
        return Collections.unmodifiableList(versionSelectors);
    }

    public void addVersionSelector(VersionSelector selector) {
        // Null selectors are ignored.
        if (selector != null) {
            versionSelectors.add(selector);
        }
    }
    
    public boolean isUsingSnapshot() {
        return snapshot != null;
    }

    public void setSubmittedDate(Date date) {
        if (date != null) {
            this.submittedDate = date;
        }
    }

    public Date getSubmittedDate() {
        return submittedDate;
    }
}
