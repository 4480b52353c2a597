/*
 * Enum pairing each license kind with an optional RCL feature string and an optional display
 * label, and mapping stored names back to constants through getEnum with NONE as the fallback.
 */
package com.torrotix.ds.rcl;

/**
 * Enumeration for all the IBM UCD functionality RCL Feature strings.
 */
public enum UCDLicenseType
{
    /**
     * Agent kinds carry a null display string, so getDisplayString returns null for them.
     */
    FLOATING("IBMUCD_SS_AGENT", null),
    AUTHORIZED("IBMUCD_Agent", null),
    ZOS_FLOATING("IBMUCD_SS_AGENT_Z", null),
    ZOS_AUTHORIZED("IBMUCD_AGENT_Z", null),
    PROVISIONED("PROVISIONED", null),

    SERVER_PVU("IBMUCD_PVU", "Managed Capacity"),
    SERVER_FLOATING("IBMUCD_SS_SERVER", "Session"),
    SERVER_AUTHORIZED("IBMUCD_Server", "Server Agent"),
    SERVER_PATTERNS("IBMUCD_PTNS_MGM_SVR", "With Patterns"),

    /**
     * These two have no feature string, so getFeatureString returns null for them.
     */
    DISABLED(null, "Disabled"),
    NONE(null, "No License");

    private final String featureString;
    private final String displayString;

    /**
     * Matches the constant name, not the feature string, and valueOf is case-sensitive, so
     * "FLOATING" gives FLOATING, while "floating", "IBMUCD_SS_AGENT", null or "" all give NONE.
     */
    public static UCDLicenseType getEnum(String name) {
        UCDLicenseType result = NONE;
        if (name != null && name.length() != 0) {
            try {
                result = UCDLicenseType.valueOf(name);
            }
            catch (IllegalArgumentException e) {
                // bad data, ignore and use NONE.
            }
        }
        return result;
    }

    private UCDLicenseType()
    {
        this.featureString = null;
        this.displayString = null;
    }

    private UCDLicenseType(String featureString, String displayString)
    {
        this.featureString = featureString;
        this.displayString = displayString;
    }

    public String getFeatureString()
    {
        return featureString;
    }

    public String getDisplayString()
    {
        return displayString;
    }
}
