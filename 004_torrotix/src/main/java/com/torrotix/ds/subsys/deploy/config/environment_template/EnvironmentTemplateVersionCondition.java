/*
 * Holds a set of required status names as one comma-joined string, plus an order value. passes
 * tells whether a version carries every one of those statuses. getStatusNames splits the string
 * back into a list, and passes works on that list.
 */
package com.torrotix.ds.subsys.deploy.config.environment_template;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.status.Status;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentTemplateVersionCondition implements VersionCondition {
    private Integer order;
    private String value;

    public EnvironmentTemplateVersionCondition(EnvironmentTemplate envTemplate,
            List<Status> statuses) {
        Check.nonNull(envTemplate, "environment template");

        // Set to the number of conditions the template already has, so a template that holds 3
        // conditions gives this one order 3.
        order = envTemplate.getVersionConditionList().size();

        // Joins names with commas, so statuses A and B give "A,B", and an empty list gives "".
        String value = "";
        for (Status status : statuses) {
            if (value.length() > 0) {
                value += ",";
            }
            value += status.getName();
        }
        this.value = value;
    }

    protected EnvironmentTemplateVersionCondition(String value, Integer order) {
        this.order = order;
        this.value = value;
    }

    @Override
    public boolean passes(Version version) {
        boolean result = false;

        // check if all of the required status names show up in the version's
        // status list
        List<String> missingStatusNames = getStatusNames();
        // Each status the version has removes one matching name. With "A,A", a version holding A
        // once leaves one A missing and fails.
        for (VersionStatus status : version.getStatusList()) {
            missingStatusNames.remove(status.getStatus().getName());
        }

        if (missingStatusNames.size() == 0) {
            result = true;
        }

        return result;
    }

    @Override
    public List<String> getStatusNames() {
        List<String> statusNames = new ArrayList<String>();
        // Splitting "" yields one empty piece. The length test drops it, so no statuses means an
        // empty list, and passes then returns true.
        for (String status : value.split(",")) {
            if (status.length() > 0) {
                statusNames.add(status);
            }
        }
        return statusNames;
    }

    public Integer getOrder() {
        return order;
    }

    public String getValue() {
        return value;
    }
}
