package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

import java.util.UUID;

/**
 * Resends a plugin step's exec request until the agent acknowledges it or it times out.
 */
public interface ExecReqResender {

    void setDialogueStore(SaDialogueStore dialogueStore);

    void setMessageSender(SaMessageSender sender);

    void scheduleExecReqResendAndTimeout(SaOutgoingMsg execReqMessage);

    void cancelExecReqResends(UUID dialogueId);
}
