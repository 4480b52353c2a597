/*
 * Extends the base process with a UUID identity, persistence data, a notification scheme set
 * through an id string, deletion, unfilled-property lookup with or without a prefix, and
 * setAsLatest.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.subsys.deploy.config.component_template.VCResettable;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;

import java.util.UUID;

public interface PersistentProcess extends BaseProcess, Persistent, VCResettable {
    public UUID getId();

    public PersistenceData getPersistenceData();

    public NotificationScheme getNotificationScheme();

    public UUID getNotificationSchemeId();

    public void setNotificationSchemeForId(String id);

    public void delete();

    public PropSheetDefTree getUnfilledProperties();

    public PropSheetDefTree getUnfilledProperties(String prefix);

    public void setAsLatest();

}
