package com.torrotix.ds.web.wadl;

import com.sun.jersey.api.wadl.config.WadlGeneratorConfig;
import com.sun.jersey.api.wadl.config.WadlGeneratorDescription;

import java.util.List;

/**
 * Makes Jersey write the WADL of the CLI resources (/cli/application.wadl) with
 * {@link DeployWadlGenerator}, which adds the summaries, descriptions and templates that the
 * command-line client reads. Named by the CLI servlet's init parameter
 * com.sun.jersey.config.property.WadlGeneratorConfig in web.xml.
 */
public class DeployWadlGeneratorConfig extends WadlGeneratorConfig {

    @Override
    public List<WadlGeneratorDescription> configure() {
        return generator(DeployWadlGenerator.class).descriptions();
    }
}
