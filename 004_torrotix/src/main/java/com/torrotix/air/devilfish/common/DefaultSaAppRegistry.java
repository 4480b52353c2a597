/*
 * Holds the server-side apps by name and gives each added app the one dialogue store and message
 * sender that the registry was built with.
 */
package com.torrotix.air.devilfish.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultSaAppRegistry implements SaAppRegistry {

    private final SaDialogueStore dialogueStore;
    private final SaMessageSender messageSender;
    private final ConcurrentMap<String, SaApp> apps = new ConcurrentHashMap<String, SaApp>();

    public DefaultSaAppRegistry(SaDialogueStore dialogueStore, SaMessageSender messageSender) {
        dialogueStore.getClass();
        messageSender.getClass();

        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
    }

    @Override
    public void addApp(SaApp app) {
        // putIfAbsent checks and inserts in one atomic step, so when two threads add the same name
        // only one succeeds. The other throws before its init runs. The winning app is visible to
        // getApp before init has finished.
        if (apps.putIfAbsent(app.getAppName(), app) != null) {
            throw new IllegalArgumentException("app already registered: " + app.getAppName());
        }
        app.init(dialogueStore, messageSender);
    }

    @Override
    public SaApp getApp(String appName) {
        return apps.get(appName);
    }
}
