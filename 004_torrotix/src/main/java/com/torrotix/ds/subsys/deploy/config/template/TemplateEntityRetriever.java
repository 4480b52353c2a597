/*
 * Declares lookups of entities linked to a template id, either only those following the latest
 * template version or also those pinned to its most recent version.
 */
package com.torrotix.ds.subsys.deploy.config.template;

import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.SecuredAbstractPersistent;

import java.util.List;
import java.util.UUID;

public interface TemplateEntityRetriever<T extends SecuredAbstractPersistent, E extends SecuredAbstractEntity> {

    public List<E> getEntitiesForLatestOrMostRecentTemplate(TemplateRetriever<T> templateRetriever, UUID templateId);

    public List<E> getEntitiesForLatestTemplate(UUID templateId);

}
