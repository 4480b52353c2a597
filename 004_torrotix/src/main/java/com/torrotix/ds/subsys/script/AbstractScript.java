package com.torrotix.ds.subsys.script;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

/**
 * Base for named scripts kept in the persistent store. Setters mark the object dirty only when a
 * value actually changes, so unchanged scripts are not rewritten.
 */
public abstract class AbstractScript
implements Script, Persistent {
    
    private static final long serialVersionUID = 6999732150611518069L;
    
    private PersistenceData persistenceData = new PersistenceData(this, true);
    /**
     * Every new script gets a fresh id here. The restore constructor replaces it with the stored
     * id.
     */
    private UUID id = IDGenerator.createID();
    
    protected String name;
    protected String description;
    protected String body;

    /**
     * Constructor.
     */
    @SuppressWarnings("unused")
    private AbstractScript() {
        // nothing to do
    }

    /**
     * Constructor for new object.
     * @param name
     * @param description
     * @param body
     */
    protected AbstractScript(String name, String description, String body) {
        super();

        // Name and body are required; description may be null.
        Check.nonNull(name, "name");
        Check.nonNull(body, "body");
        Validate.checkStringForControlCharacters(name);

        this.name = name;
        this.description = description;
        this.body = body;
    }

    /**
     * Constructor for existing object (from persistent store).
     * @param id
     * @param name
     * @param description
     * @param body
     */
    protected AbstractScript(UUID id, String name, String description, String body) {
        super();

        Check.nonNull(name, "name");
        Check.nonNull(body, "body");
        Validate.checkStringForControlCharacters(name);

        this.id = id;
        this.name = name;
        this.description = description;
        this.body = body;
        // A restored object starts clean, so it is not written back unless a setter changes it.
        // Field initializers have already run, so persistenceData exists here.
        persistenceData.setDirty(false);
    }

    /**
     * @return the id
     */
    public UUID getId() {
        return id;
    }
    
    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
    
    /**
     * @param name the name to set
     */
    @Override
    public void setName(String name) {
        // Renames get the same control-character check as construction.
        Validate.checkStringForControlCharacters(name);

        if (!ObjectUtil.isEqual(name, this.name)) {
            this.name = name;
            persistenceData.setDirty(true);
        }
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * @param description the description to set
     */
    @Override
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(description, this.description)) {
        this.description = description;
        persistenceData.setDirty(true);
        }
    }

    /**
     * @return the description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @param body the body to set
     */
    @Override
    public void setBody(String body) {
        if (!ObjectUtil.isEqual(body, this.body)) {
            this.body = body;
            persistenceData.setDirty(true);
        }
    }

    /**
     * @return the body
     */
    @Override
    public String getBody() {
        return body;
    }

    /**
     * Mark this object to be deleted from the persistent store.
     */
    public void delete() {
        // This only flags the object; nothing is removed at this point.
        persistenceData.setDeleted(true);
    }
}
