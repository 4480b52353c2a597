/*
 * Supplies the version-control layer with its settings: how to switch to admin security, which
 * metadata generators run on records before and after start, and a cap on session size. The cap is
 * read once, at class load, from the system property server.vc.maxSessionSize, and only a positive
 * value is logged. Each generator list is built fresh on every call.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.VCConfiguration;
import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.EnvironmentTemplateMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessRequiredRoleMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.TagMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.security.UserLookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UDVCConfiguration extends VCConfiguration {

    private static final Logger log = Logger.getLogger(UDVCConfiguration.class);
    /**
     * Integer.getInteger yields 0 when the property is unset or is not a valid integer.
     */
    static final int maxSessionSize = Integer.getInteger("server.vc.maxSessionSize", 0);

    static {
        if (maxSessionSize > 0) {
            log.info("Limiting VC session size to " + maxSessionSize + " objects");
        }
    }

    @Override
    public void setAdminSecurity() {
        // Switches the current user to the admin user without keeping the previous one.
        UserLookup.setUser(UserLookup.getAdminUser());
    }

    @Override
    public List<RecordMetadataGenerator> getMetadataGenerators() {
        // Ends up holding seven entries in this order, the plugin-usage generator last.
        List<RecordMetadataGenerator> metadataGenerators = new ArrayList<RecordMetadataGenerator>();
        metadataGenerators.add(new ProcessMetadataGenerator());
        metadataGenerators.add(new SecurityMetadataGenerator());
        metadataGenerators.add(new TagMetadataGenerator());
        metadataGenerators.add(new ProcessRequiredRoleMetadataGenerator());
        metadataGenerators.add(new TemplateMetadataGenerator());
        metadataGenerators.add(new EnvironmentTemplateMetadataGenerator());
        // not a RecordMetadataGenerator, so it is added through the raw list
        ((List) metadataGenerators).add(new ProcessPluginUsageMetadataGenerator());

        return metadataGenerators;
    }

    @Override
    public List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators() {
        List<PreStartRecordMetadataGenerator> metadataGenerators = new ArrayList<PreStartRecordMetadataGenerator>();
        // The plugin-usage generator is the only pre-start generator.
        metadataGenerators.add(new ProcessPluginUsageMetadataGenerator());
        return metadataGenerators;
    }

    @Override
    public List<RecordMetadataGenerator> getPostStartMetadataGenerators() {
        // Same six generators, in the same order, as getMetadataGenerators, without the
        // plugin-usage one.
        List<RecordMetadataGenerator> metadataGenerators = new ArrayList<RecordMetadataGenerator>();
        metadataGenerators.add(new ProcessMetadataGenerator());
        metadataGenerators.add(new SecurityMetadataGenerator());
        metadataGenerators.add(new TagMetadataGenerator());
        metadataGenerators.add(new ProcessRequiredRoleMetadataGenerator());
        metadataGenerators.add(new TemplateMetadataGenerator());
        metadataGenerators.add(new EnvironmentTemplateMetadataGenerator());
        return metadataGenerators;
    }

    @Override
    public int getMaxSessionSize() {
        return maxSessionSize;
    }
}
