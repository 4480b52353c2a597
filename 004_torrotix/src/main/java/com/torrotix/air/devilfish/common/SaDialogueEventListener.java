package com.torrotix.air.devilfish.common;

import java.io.Serializable;

/**
 * The party told about the events of a dialogue. It is stored with the dialogue, so it must be
 * serializable; each app defines the calls its listeners get.
 */
public interface SaDialogueEventListener extends Serializable {
}
