/*
 * Contract for listing, fetching, creating, saving and deleting post-processing scripts by UUID,
 * with createScript marked deprecated.
 */
package com.torrotix.ds.subsys.script;

import java.util.List;
import java.util.UUID;

public interface PostProcessingScriptFactory {

    @Deprecated
    PostProcessingScript createScript(String name, String description, String body);

    List<PostProcessingScript> getAllScripts();

    PostProcessingScript getScript(UUID id);

    void deleteScript(UUID id);

    PostProcessingScript createOrSaveScript(String name, String description, String body, UUID existingId);

}
