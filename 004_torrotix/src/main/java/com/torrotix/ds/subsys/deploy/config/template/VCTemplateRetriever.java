/*
 * Reads templates from the version-control session obtained from VCUtil on each call, selecting
 * records by metadata that TemplateMetadataGenerator attaches to them. Name lookups build an
 * equality condition on the "name" metadata field, and id lookups build one on "id" using the
 * UUID's string form. Each persistent the session returns is cast to the caller's template type T,
 * and null passes through when nothing matches. A version of -1 is handled as a request for the
 * latest template, matching the -1 convention used for entities that follow the latest version.
 */
package com.torrotix.ds.subsys.deploy.config.template;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.security.SecuredAbstractPersistent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VCTemplateRetriever<T extends SecuredAbstractPersistent> implements TemplateRetriever<T> {

    private final VCUtil vcUtil;

    public VCTemplateRetriever(VCUtil vcUtil) {
        this.vcUtil = vcUtil;
    }

    @Override
    public T getTemplateById(UUID templateId) {
        Persistent result = vcUtil.getSession().getLatestPersistentWithAllMetadata(false,
                createMetadataConditionForTemplateId(templateId));
        return (T) result;
    }

    @Override
    public T getLatestTemplateForName(String dirPath, String templateName) {
        Persistent latestPersistent = vcUtil.getSession().getLatestPersistentWithAllMetadataInPath(dirPath, true,
                createMetadataConditionForTemplateName(templateName));
        T result = null;
        if (latestPersistent != null) {
            result = (T) latestPersistent;
        }
        return result;
    }

    @Override
    public T getTemplateByNameAndVersion(String dirPath, String templateName, int version) {
        T result = null;
        // For example, version 4 loads that exact version from dirPath, while -1 takes the same
        // path as getLatestTemplateForName.
        if (version != -1) {
            Persistent templatePersistent = vcUtil.getSession().getPersistentWithMetadataAndVersion(version, dirPath,
                    createMetadataConditionForTemplateName(templateName));
            if (templatePersistent != null) {
                result = (T) templatePersistent;
            }
        } else {
            result = getLatestTemplateForName(dirPath, templateName);
        }
        return result;
    }

    @Override
    public T getTemplateByNameAndCommit(String dirPath, String templateName, long commitId) {
        T result = null;
        Persistent templatePersistent = vcUtil.getSession().getPersistentWithMetadataAtCommit(commitId,
                dirPath, createMetadataConditionForTemplateName(templateName));
        if (templatePersistent != null) {
            result = (T) templatePersistent;
        }
        return result;
    }

    @Override
    public List<T> getAllTemplateVersionsForPath(String path) {
        List<T> result = new ArrayList<>();

        // Each returned version is cast to T one by one, and the casts are collected into a new
        // list the caller can modify.
        List<Persistent> persistents = vcUtil.getSession().getAllPersistentVersionsInPath(path);
        for (Persistent p : persistents) {
            result.add((T) p);
        }

        return result;
    }

    @Override
    public List<T> getAllTemplates(Class<T> templateClassType, String cloudProviderPath, boolean includeAll) {
        // The session's list is returned as is, with no per-item cast.
        return vcUtil.getSession().restoreAllLikePath(templateClassType, cloudProviderPath, includeAll);
    }

    /**
     * The comparison is exact equality, so the name must match completely.
     */
    private RecordMetadataCondition createMetadataConditionForTemplateName(String name) {
        return new RecordMetadataCondition(TemplateMetadataGenerator.class,
                "name", name, RecordMetadataCondition.MetadataComparison.EQ);
    }

    private RecordMetadataCondition createMetadataConditionForTemplateId(UUID id) {
        return new RecordMetadataCondition(TemplateMetadataGenerator.class,
                "id", id.toString(), RecordMetadataCondition.MetadataComparison.EQ);
    }


}
