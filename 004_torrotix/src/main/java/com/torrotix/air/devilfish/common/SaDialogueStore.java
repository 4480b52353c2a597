package com.torrotix.air.devilfish.common;

import java.util.UUID;

/**
 * Where dialogues are kept between their messages.
 */
public interface SaDialogueStore {

    /**
     * @return the dialogue, bound to this store, or null when there is none with that id
     */
    SaDialogue getDialogue(UUID dialogueId);

    /**
     * Stores the dialogue (again) and binds it to this store.
     */
    void saveDialogue(SaDialogue dialogue);

    void removeDialogue(UUID dialogueId);
}
