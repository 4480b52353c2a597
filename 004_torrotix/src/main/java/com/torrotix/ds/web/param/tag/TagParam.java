/*
 * Resolves a parameter to a deployment tag, by UUID or else by name within an optional tag class.
 * Each constructor sets the final tag factory itself, since the class has no initializer block.
 * Only the two-argument string constructor records a tag class, so the other constructors leave it
 * null.
 */
package com.torrotix.ds.web.param.tag;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class TagParam extends AbstractParam<Tag> {

    private Class<?> tagClass;
    private final TagFactory tagFactory;

    public TagParam(Tag value) {
        super(value);
        tagFactory = FactoryLookup.getTagFactory();
    }

    public TagParam(String param, Class<?> tagClass) {
        super(param);
        this.tagClass = tagClass;
        tagFactory = FactoryLookup.getTagFactory();
    }
    
    public TagParam(UUID id) throws WebApplicationException {
        // Goes through the one-argument string constructor, so a param built from a UUID always
        // has a null tagClass.
        this(id.toString());
    }

    public TagParam(String param) throws WebApplicationException {
        super(param);
        tagFactory = FactoryLookup.getTagFactory();
    }

    @Override
    protected Tag parse(String param) throws Throwable {
        // Uses the JSONUtilities helper rather than the inherited one, then splits into the id
        // path and the name path.
        UUID id = JSONUtilities.attemptUUIDConversion(param);
        Tag result;

        if (id != null) {
            result = parseTagById(id);
        }
        else {
            result = parseTagByName(param);
        }

        return result;
    }

    private Tag parseTagById(UUID id) {
        Tag result = null;

        // An IllegalArgumentException thrown by the factory is turned into a not-found response
        // that names the id.
        try {
            result = tagFactory.getTagForId(id);
        }
        catch (IllegalArgumentException e) {
            throwNotFoundException("No tag with id " + id);
        }

        return result;
    }

    private Tag parseTagByName(String name) {
        // The class filter is passed exactly as stored, including null when no class was given.
        Tag result = tagFactory.getTagForName(tagClass, name);

        if (result == null) {
            // With no tag class, a failed name lookup reports a missing class instead of a missing
            // tag, still as a 404, so TagParam("prod") with no match ends up here.
            if (tagClass == null) {
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Invalid parameter: tag cannot have null class")
                        .build());
            }
            throwNotFoundException("No " + tagClass.getSimpleName() + " tag with name " + name);
        }

        return result;
    }

}
