package com.torrotix.air.devilfish.common;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the dialogues of another store in memory as well. Saves and removals go through to that
 * store; reads are answered from memory when possible. Only for a single server: other servers'
 * changes to a shared store are not seen.
 */
public class CachingSaDialogueStore implements SaDialogueStore {

    private final SaDialogueStore delegate;
    private final ConcurrentMap<UUID, SaDialogue> cache = new ConcurrentHashMap<UUID, SaDialogue>();

    public CachingSaDialogueStore(SaDialogueStore delegate) {
        delegate.getClass();
        this.delegate = delegate;
    }

    @Override
    public SaDialogue getDialogue(UUID dialogueId) {
        SaDialogue dialogue = cache.get(dialogueId);
        if (dialogue == null) {
            synchronized (this) {
                dialogue = delegate.getDialogue(dialogueId);
                if (dialogue != null) {
                    SaDialogue other = cache.putIfAbsent(dialogueId, dialogue);
                    if (other != null) {
                        dialogue = other;
                    }
                }
            }
        }
        if (dialogue != null) {
            dialogue.setStore(this);
        }
        return dialogue;
    }

    @Override
    public void saveDialogue(SaDialogue dialogue) {
        delegate.saveDialogue(dialogue);
        cache.put(dialogue.getDialogueId(), dialogue);
        dialogue.setStore(this);
    }

    @Override
    public synchronized void removeDialogue(UUID dialogueId) {
        cache.remove(dialogueId);
        delegate.removeDialogue(dialogueId);
    }
}
