package com.torrotix.air.devilfish.common;

/**
 * The apps of the message container, by name. Each message names the app it belongs to.
 */
public interface SaAppRegistry {

    /**
     * Adds the app and gives it the dialogue store and sender it works with.
     *
     * @throws IllegalArgumentException when an app of the same name is registered
     */
    void addApp(SaApp app);

    /**
     * @return the app, or null
     */
    SaApp getApp(String appName);

    /**
     * A server-side app: it starts dialogues with agents and handles the messages that answer
     * them.
     */
    public interface SaApp {
        String getAppName();

        void init(SaDialogueStore dialogueStore, SaMessageSender messageSender);

        /**
         * A message of one of this app's dialogues arrived.
         */
        void messageReceived(SaDialogue dialogue, SaMessageReceiver.IncomingMsg message);
    }
}
