package com.torrotix.ds.subsys.deploy.config;

import java.util.List;

/**
 * A test applied to one version at a time through passes.
 */
public interface VersionCondition {

    /**
     * Indicate whether the provided version passes the condition.
     *
     * @param version the version to be tested.
     * @return true if the version passes the condition
     */
    boolean passes(Version version);

    List<String> getStatusNames();

}
