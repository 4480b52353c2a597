/*
 * Declares the contract for a process that belongs to a component, with links to its component and
 * component template, settings such as working directory, version handling, status and inventory
 * and config change types, and permission checks. It joins the role-limited, persistent and
 * generic process-container contracts, so one implementing object must satisfy all three
 * supertypes as well as these members.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.process.GenericProcessContainer;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.RoleLimitedProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface ComponentProcess extends RoleLimitedProcess, PersistentProcess, GenericProcessContainer {
    /**
     * Deprecated together with its setter below, and typed as boxed Boolean rather than boolean
     * like isDeleted.
     */
    @Deprecated
    public Boolean isActive();

    @Deprecated
    public void setActive(Boolean active);

    public boolean isDeleted();
    
    public String getDefaultWorkingDir();
    
    public void setDefaultWorkingDir(String defaultWorkingDir);
    
    /**
     * Boxed Boolean, so callers unboxing the result must allow for null.
     */
    public Boolean isTakesVersion();

    public void setTakesVersion(Boolean takesVersion);

    public Component getComponent();

    public UUID getComponentId();

    ComponentTemplate getComponentTemplate();

    ComponentTemplate getComponentTemplateAsAdmin();
    
    public UUID getComponentTemplateId();
    
    @Override
    public String getRequiredRoleId();
    
    public void setRequiredRoleId(String roleId);
    
    public InventoryChange.ChangeType getInventoryActionType();

    public void setInventoryActionType(InventoryChange.ChangeType actionType);

    /**
     * Uses the same ChangeType enum as the inventory action type above, but held separately for
     * config changes.
     */
    public InventoryChange.ChangeType getConfigActionType();

    public void setConfigActionType(InventoryChange.ChangeType actionType);

    public String getStatus();

    public void setStatus(String status);

    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix);

    /**
     * Unlike the single-argument override above, this overload also takes a snapshot and a set of
     * activity ids.
     */
    public PropSheetDefTree getUnfilledProperties(String prefix, Snapshot snapshot, Set<UUID> filledActivities);

    List<ResourceInventoryChange> getResourceInventoryChanges(Resource resource, Version version);
    
    public String getProcessPath();
    
    boolean userCanExecute(Component component);
    /**
     * These two assert methods declare SecurityException, while userHasRead reports read access as
     * a boolean.
     */
    void assertRead() throws SecurityException;
    void assertEdit() throws SecurityException;
    boolean userHasRead();
    /**
     * Reports a failed copy check through the checked TranslatableException rather than a return
     * value.
     */
    void validateCopy() throws TranslatableException;
    boolean isLockedBySomeoneElse();
}
