/*
 * Declares lookups of version-controlled templates by id, or by name within a directory path
 * (latest, a given version, or at a commit), plus listings of every version under a path and of
 * all templates.
 */
package com.torrotix.ds.subsys.deploy.config.template;

import com.torrotix.ds.security.SecuredAbstractPersistent;

import java.util.List;
import java.util.UUID;

public interface TemplateRetriever<T extends SecuredAbstractPersistent> {

    public T getTemplateById(UUID templateId);

    public T getLatestTemplateForName(String dirPath, String templateName);

    public T getTemplateByNameAndVersion(String dirPath, String templateName, int version);

    public T getTemplateByNameAndCommit(String dirPath, String templateName, long commitId);

    public List<T> getAllTemplateVersionsForPath(String path);

    public List<T> getAllTemplates(Class<T> templateClassType, String cloudProviderPath, boolean includeAll);
}
