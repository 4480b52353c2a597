/*
 * Adds identity, persistence tracking and a notification-scheme link to the base process. Each new
 * instance gets a generated UUID and a PersistenceData bound to itself. The name, description,
 * activity-graph and property-definition setters call the base setter and then mark that data
 * dirty, and delete only flags it as deleted. Linked processes are found by walking the activity
 * graph for RunProcessActivity steps and fetching each referenced id from the process factory.
 * Equality and hash code depend on the id alone.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Session;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractPersistentProcess extends AbstractBaseProcess
        implements PersistentProcess, GenericProcessContainer {
    private static final long serialVersionUID = 3233651488631332801L;
    
    private PersistenceData persistenceData = new PersistenceData(this, true);
    /**
     * The UUID constructor overwrites this generated value.
     */
    private UUID id = IDGenerator.createID();

    /**
     * Only the id is stored; getNotificationScheme asks the notification factory for the scheme on
     * every call.
     */
    private UUID notificationSchemeId = null;

    private static final Logger log = Logger.getLogger(AbstractPersistentProcess.class);


    protected AbstractPersistentProcess() {
        super(null);
        // Field initializers have already run by this point, so the overridden setter can mark the
        // new PersistenceData dirty.
        setActivityGraph(new VersionedActivityGraph(this, null));
    }

    /**
     * Leaves the activity graph null, so one must be set before getLinkedGenericProcessIds, which
     * casts and dereferences it.
     */
    protected AbstractPersistentProcess(UUID id) {
        super(null);

        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    @Override
    public NotificationScheme getNotificationScheme() {
        if (notificationSchemeId == null) {
            return null;
        }
        else {
            return getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        }
    }

    @Override
    public UUID getNotificationSchemeId() {
        return notificationSchemeId;
    }

    @Override
    public void setNotificationSchemeForId(String notificationSchemeId) {
        // A null or empty string clears the link. Any other value must parse as a UUID, or
        // UUID.fromString throws IllegalArgumentException.
        if (StringUtils.isEmpty(notificationSchemeId)) {
            this.notificationSchemeId = null;
        }
        else {
            this.notificationSchemeId = UUID.fromString(notificationSchemeId);
        }
    }

    @Override
    protected void restoreName(String name) {
        // Only warns, unlike setName, so a name with control characters is still kept.
        if (Validate.containsControlCharacter(name)) {
            log.warn(String.format(
                "The name for processId %s contains a control character: %s", getId(), StringUtil.escapePercent(name)));
        }
        super.restoreName(name);
    }


    @Override
    public void setName(String name) {
        // If this check throws, neither the name nor the dirty flag changes.
        Validate.checkStringForControlCharacters(name);
        super.setName(name);
        getPersistenceData().setDirty(true);
    }

    @Override
    public void setActivityGraph(VersionedActivityGraph activityGraph) {
        super.setActivityGraph(activityGraph);
        getPersistenceData().setDirty(true);
    }

    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        getPersistenceData().setDirty(true);
    }

    @Override
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        super.setPropSheetDef(propSheetDef);
        getPersistenceData().setDirty(true);
    }

    @Override
    public void delete() {
        // Only flags the data; nothing is removed here.
        persistenceData.setDeleted(true);
    }

    @Override
    public void setAsLatest() {
        Session sess = VCUtil.getInstance().getSession();
        // Marks the data dirty before handing this process to the session's saveOrUpdate.
        getPersistenceData().setDirty(true);
        sess.saveOrUpdate(this);
    }

    @Override
    public PropSheetDefTree getUnfilledProperties() {
        // Uses the process name as the tree prefix, and that name may be null.
        return getUnfilledProperties(getName());
    }
    
    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix) {
        return new PropSheetDefTree(prefix, getPropSheetDef());
    }

    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        // Costs one process-factory lookup for each linked id.
        return getLinkedGenericProcessIds()
                .stream()
                .map(procId -> FactoryLookup.getProcessFactory().getProcess(procId))
                .collect(Collectors.toSet());
    }
  
    public Set<UUID> getLinkedGenericProcessIds() {
        Set<UUID> processIds = new HashSet<>();
        // A graph of another type throws ClassCastException here, and a null graph throws
        // NullPointerException on the next line.
        VersionedActivityGraph graph = (VersionedActivityGraph) getActivityGraph();
        Activity activity = graph.getRootActivity();
        // A graph without a root activity yields an empty set.
        if (activity != null) {
            activity
                .getDescendantsWithClass(RunProcessActivity.class)
                .stream()
                .forEach(step -> processIds.add(((RunProcessActivity) step).getProcessId()));
        }
            
        return processIds;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // instanceof is false for null, so equals(null) returns false. Two processes of any
        // subclasses match when their ids are equal.
        if (obj instanceof AbstractPersistentProcess) {
            AbstractPersistentProcess other = (AbstractPersistentProcess) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Mixes the id with the usual 31 multiplier; the class is left out, as equals ignores it.
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    private NotificationFactory getNotificationFactory() {
        // Looked up on every call instead of being kept in a field.
        return FactoryLookup.getNotificationFactory();
    }
}
