/*
 * Keeps post-processing scripts in the versioned store at scripts/postprocessing/ followed by the
 * script's UUID, and asserts the Manage Post Processing Scripts action before any create, save or
 * delete. createScript rejects a duplicate name and sets the path before saving;
 * createOrSaveScript and deleteScript find scripts by id through the same path scheme.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VCPostProcessingScriptFactory
    extends AbstractScriptFactory<PostProcessingScript>
    implements PostProcessingScriptFactory {
    
    /**
     * Only delegates to FactoryLookup, so callers get whatever factory it returns.
     */
    @Deprecated // use FactoryLookup instead
    public static PostProcessingScriptFactory getInstance() {
        return FactoryLookup.getPostProcessingScriptFactory();
    }
    
    public PostProcessingScript createScript(String name,
            String description, String body) {
        SecuritySchemaHelper.getInstance()
                .assertAction("Manage Post Processing Scripts");
        
        // Loads every stored script and compares names with equals, which is case-sensitive; a
        // null name finds no clash here and reaches the constructor's null check.
        List<PostProcessingScript> scripts = getAllScripts();
        for (PostProcessingScript script : scripts) {
            if (script.getName().equals(name)) {
                throw new TranslatableException(
                        "Script with name %s already exists!",
                        new Object[] { name });
            }
        }
        
        PostProcessingScript result = new PostProcessingScript(name, description, body);
        // The path is set before saveOrUpdate so the script is stored under its freshly generated
        // id, the same key getScript builds.
        result.getPersistenceData().setPath(getPath(result));
        getSession().saveOrUpdate(result);
        
        return result;
    }

    public List<PostProcessingScript> getAllScripts() {
        List<PostProcessingScript> result = new ArrayList<PostProcessingScript>();
        
        result.addAll(this.<PostProcessingScript>restoreAllInPath(
                PostProcessingScript.class, getVCBasePath()));
        
        return result;
    }

    public PostProcessingScript getScript(UUID id) {
        return restore(PostProcessingScript.class, getPath(id));
    }

    @Override
    protected String getVCBasePath() {
        return "scripts/postprocessing";
    }

    /**
     * Create a script (if it does not already exist) or save/update the
     * script (if currently exists).
     * @param name
     * @param description
     * @param body
     * @param existingId
     * @return the created or updated script
     */

    public PostProcessingScript createOrSaveScript(String name, String description, String body, UUID existingId) {
        SecuritySchemaHelper.getInstance()
                .assertAction("Manage Post Processing Scripts");

        PostProcessingScript script = null;
        // A null or unknown id falls through to createScript, which repeats the permission check
        // and rejects a name already in use.
        if (existingId != null) {
            script = getScript(existingId);
        }
        if (script == null) {
            script = createScript(name, description, body);
        }

        // On a new script these setters see equal values and change nothing; on a fetched one they
        // mark it dirty when any value differs.
        script.setName(name);
        script.setBody(body);
        script.setDescription(description);

        return script;
    }

    /**
     * Delete a script.
     * @param existingId
     */
    public void deleteScript(UUID existingId) {
        SecuritySchemaHelper.getInstance()
                .assertAction("Manage Post Processing Scripts");

        // An unknown id is ignored; a found script is only flagged as deleted.
        PostProcessingScript script = getScript(existingId);
        if (script != null) {
            script.delete();
        }
    }

    /**
     * @param id
     * @return the persistence path of the script with the given id
     */
    private String getPath(UUID id) {
        return getVCBasePath() + "/" + id.toString();
    }

    /**
     * @param script
     * @return the persistence path of the given script
     */
    private String getPath(PostProcessingScript script) {
        return getVCBasePath() + "/" + script.getId().toString();
    }
}
