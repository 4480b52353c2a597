/*
 * Provides formatting helpers for notification templates; the listeners in this package expose it
 * to templates under the 'fn' key. Most methods map an execution result or an inventory change to
 * a display name or a background color. A null argument or an unmatched value falls back to 'None'
 * or to the default color. The last two methods turn epoch milliseconds into a formatted date and
 * text into a UUID.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.template.TemplateHelper;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;

import java.util.Date;
import java.util.UUID;

public class DeployTemplateHelper extends TemplateHelper {

    /**
     * Returns a new instance on every call, not a shared one.
     */
    public static DeployTemplateHelper getInstance() {
        return new DeployTemplateHelper();
    }

    /**
     * FAULTED and SUCCEEDED each get their own color. Any other result, and null, get the default
     * color.
     */
    public String getStatusColor(ExecutionResult target) {
        String result = "#FFFFFF";
        if (target != null) {
            switch (target) {
                case FAULTED:
                    result = "#E88686";
                    break;
                case SUCCEEDED:
                    result = "#B3D66D";
                    break;
                default:
                    result = "#FFFFFF";
                    break;
            }
        }
        return result;
    }
    
    /**
     * CANCELED gets its own display name here, although getStatusColor gives it the default color.
     */
    public String getStatusDisplayName(ExecutionResult target) {
        String result = "None";
        if (target != null) {
            switch(target) {
                case FAULTED:
                    result = "Failed";
                    break;
                case SUCCEEDED:
                    result = "Success";
                    break;
                case CANCELED:
                    result = "Canceled";
                    break;
                default:
                    result = "None";
                    break;
            }
        }
        return result;
    }
    
    /**
     * The version name is trimmed before the emptiness check, so '  1.2 ' yields '1.2' and a name
     * made only of spaces yields 'None'.
     */
    public String getChangeVersionDisplayName(ResourceInventoryChange target) {
        String result = "None";
        if(target != null && target.getVersion() != null) {
            String versionName = target.getVersion().getName();
            if (versionName != null) {
                versionName = versionName.trim();
            }
            if (versionName != null && !versionName.isEmpty()) {
                result = versionName;
            }
        }
        return result;
    }
    
    /**
     * Only ADD and REMOVE have labels. Any other change type, a missing type or a null change
     * shows 'None'.
     */
    public String getChangeTypeDisplayName(ResourceInventoryChange target) {
        String result = "None";
        if(target != null && target.getChangeType() != null) {
            switch(target.getChangeType()) {
                case ADD:
                    result = "To Be Installed";
                    break;
                case REMOVE:
                    result = "To Be Uninstalled";
                    break;
                default:
                    result = "None";
                    break;
            }
        }
        return result;
    }
    
    /**
     * Uses the same ADD and REMOVE split as getChangeTypeDisplayName, with every other case
     * getting the default color.
     */
    public String getChangeTypeColor(ResourceInventoryChange target) {
        String result = "#FFFFFF";
        if (target != null && target.getChangeType() != null) {
            switch (target.getChangeType()) {
                case ADD:
                    result = "#B3D66D";
                    break;
                case REMOVE:
                    result = "#E88686";
                    break;
                default:
                    result = "#FFFFFF";
                    break;
            }
        }
        return result;    
    }
    
    /**
     * Expects milliseconds since the epoch. The formatting itself is done by the inherited
     * formatDate.
     */
    public String formatUnixTime(long milliseconds) {
        return formatDate(new Date(milliseconds));
    }
    
    /**
     * UUID.fromString throws IllegalArgumentException on malformed text.
     */
    public UUID getUUID(String uuid) {
        return UUID.fromString(uuid);
    }
}
