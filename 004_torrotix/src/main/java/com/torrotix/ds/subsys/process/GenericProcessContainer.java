/*
 * Exposes the processes linked from a container, both as loaded processes and as their ids.
 */
package com.torrotix.ds.subsys.process;

import java.util.Set;
import java.util.UUID;

public interface GenericProcessContainer {
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses();

    public Set<UUID> getLinkedGenericProcessIds();

}
