/*
 * Sends process-started notifications for an application process request. handleEvent follows the
 * same steps as the completion listener: open a transaction, load the request as the system user,
 * switch to the request's user and check read access. It then sends one context through the
 * application's notification scheme for the application and then the environment, always with
 * PROCESS_STARTED. generateContext adds the resource inventory changes computed for the request,
 * grouped by component through appendInventoryToContext.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationProcessRequestStartNotificationEventListener
    extends NotificationEventListener {

    private static final Logger log =
        Logger.getLogger(ApplicationProcessRequestStartNotificationEventListener.class);


    /**
     * @see com.torrotix.air.services.event.EventListener#handleEvent(com.torrotix.air.services.event.Event)
     */
    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // An event of another type fails this cast and is logged by the catch below.
            ApplicationProcessRequestStartNotificationEvent processEvent =
                    (ApplicationProcessRequestStartNotificationEvent) event;

            // load objects as system
            UserLookup.setUser(UserLookup.getSystemUser());

            ApplicationProcessRequest request;
            try {
                request = processEvent.getApplicationProcessRequest();
            }
            finally {
                // Drops the system identity even if loading fails.
                UserLookup.setUser(null);
            }

            // Captured after that reset and restored in the finally below.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(request.getUser());
            try {
                // Checks access as the request's user; an exception here skips sending and is only
                // logged.
                request.assertRead();


                Application application = request.getApplication();
                Environment environment = request.getEnvironment();

                // Start notifications use one fixed type, so the null check below always passes on
                // this value.
                NotificationEntry.NotificationEntryType matchType = NotificationEntry.NotificationEntryType.PROCESS_STARTED;

                NotificationScheme notificationScheme = application.getNotificationScheme();
                if (notificationScheme != null && matchType != null) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    Map<String, Object> context = generateContext(request);
                    notificationScheme.sendNotifications(matchType, context, getSpoolManager(), application);
                    // One context serves both sends, matched first against the application and
                    // then against the environment.
                    notificationScheme.sendNotifications(matchType, context, getSpoolManager(), environment);
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        catch (Exception e) {
            log.error("Error sending workflow notification", e);
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Unlike the completion listener, this context has no workflow trace or analysis. The snapshot
     * key and the two inventory keys are added only in the cases below. The versions key is always
     * the request's own version list, even for a snapshot run.
     */
    private Map<String, Object> generateContext(final ApplicationProcessRequest request) {
        Map<String, Object> context = new HashMap<String, Object>();

        //Adding helper functions
        context.put("fn", DeployTemplateHelper.getInstance());

        Environment environment = request.getEnvironment();
        Snapshot snapshot = request.getSnapshot();

        List<ResourceInventoryChange> changes;
        // Inventory changes come from the snapshot when there is one and from the request's
        // versions otherwise; both calls pass the request's isOnlyChanged flag.
        if (snapshot != null) {
            changes = request.getApplicationProcess().getResourceInventoryChanges(
                    environment, snapshot, request.isOnlyChanged());
            context.put("snapshot", snapshot);
        }
        else {
            List<Version> versions = request.getVersionList();
            changes = request.getApplicationProcess().getResourceInventoryChanges(
                    environment, versions, request.isOnlyChanged());
        }
        // With no changes, neither uniqueComponentNames nor changesByComponent is put, so
        // templates must handle their absence.
        if (changes.size() > 0) {
            appendInventoryToContext(context, changes);
        }

        context.put("request", request);
        context.put("application", request.getApplication());
        context.put("applicationProcess", request.getApplicationProcess());
        context.put("environment", request.getEnvironment());
        context.put("versions", request.getVersionList());
        context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        context.put("user", request.getUser());
        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());

        context.put("resourceFactory", getResourceFactory());

        return context;
    }

    /**
     * Groups changes by component name, keeping each group in input order, and publishes the names
     * sorted in natural String order. Example: changes for components web, db and web give
     * uniqueComponentNames [db, web] and changesByComponent {db: [2nd], web: [1st, 3rd]}.
     */
    private void appendInventoryToContext(Map<String, Object> context, List<ResourceInventoryChange> changes) {
        // group changes by component name
        Map<String, List<ResourceInventoryChange>> changesByComponentName =
                new HashMap<String, List<ResourceInventoryChange>>();
        List<String> uniqueComponentNames = new ArrayList<String>();
        for (ResourceInventoryChange change : changes) {
            String componentName = change.getComponent().getName();
            // The list keeps each name once for sorting, while the map below collects every change
            // under its name.
            if (!uniqueComponentNames.contains(componentName)) {
                uniqueComponentNames.add(componentName);
            }
            List<ResourceInventoryChange> resourceChanges =
                    changesByComponentName.get(componentName);
            if (resourceChanges == null) {
                resourceChanges = new ArrayList<ResourceInventoryChange>();
                changesByComponentName.put(componentName, resourceChanges);
            }
            resourceChanges.add(change);
        }
        Collections.sort(uniqueComponentNames);
        context.put("uniqueComponentNames", uniqueComponentNames);
        context.put("changesByComponent", changesByComponentName);
    }

    /**
     * @see com.torrotix.air.services.event.EventListener#getCriteria()
     */
    @Override
    public Criteria[] getCriteria() {
        // No criteria are supplied; getEventTypes below names the one event type handled.
        return null;
    }

    /**
     * @see com.torrotix.air.services.event.EventListener#getEventTypes()
     */
    @Override
    public String[] getEventTypes() {
        return new String[] { ApplicationProcessRequestStartNotificationEvent.EVENT_TYPE };
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

}
