package com.torrotix.air.devilfish;

import java.util.UUID;

/**
 * Performance-trace callbacks for the dialogues and messages of the server-agent message layer.
 * Each "will" method is called before its event and each "did" method after it.
 */
public interface DevilfishPerfTracer {
    public void willLoadDialogue(UUID dialogueId);
    public void didLoadDialogue(UUID dialogueId);

    public void willSaveDialogue(UUID dialogueId);
    public void didSaveDialogue(UUID dialogueId);

    public void willDeleteDialogue(UUID dialogueId);
    public void didDeleteDialogue(UUID dialogueId);

    public void willSendMessage(UUID dialogueId);
    public void didSendMessage(UUID dialogueId);

    public void didReceiveMessage(UUID dialogueId);
    public void didDiscardMessage(UUID dialogueId);

    public void willDispatchMessage(UUID dialogueId);
    public void didDispatchMessage(UUID dialogueId);

    public void willHandleMessage(UUID dialogueId);
    public void didHandleMessage(UUID dialogueId);
}
