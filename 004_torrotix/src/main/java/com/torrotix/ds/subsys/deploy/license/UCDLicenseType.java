/*
 * License types known to the deploy subsystem. Each holds a feature string, a display string and a
 * flag telling whether agent auth licensing is allowed. getEnum turns a stored constant name back
 * into a type, falling back to NONE. getJson exposes only the flag.
 */
package com.torrotix.ds.subsys.deploy.license;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public enum UCDLicenseType {
    FLOATING("IBMUCD_SS_AGENT", null),
    AUTHORIZED("IBMUCD_Agent", null, true),
    ZOS_FLOATING("IBMUCD_SS_AGENT_Z", null),
    ZOS_AUTHORIZED("IBMUCD_AGENT_Z", null),
    PROVISIONED("PROVISIONED", null),
    SERVER_PVU("IBMUCD_PVU", "Managed Capacity"),
    SERVER_FLOATING("IBMUCD_SS_SERVER", "Session"),
    SERVER_AUTHORIZED("IBMUCD_Server", "Server Agent", true),
    SERVER_PATTERNS("IBMUCD_PTNS_MGM_SVR", "With Patterns"),
    /**
     * The last four constants use the three-argument constructor; DISABLED and NONE pass false and
     * have no feature string.
     */
    HCL_AUTHORIZED("HCL_Agent", "Authorized", true), HCL_AUTHORIZED_SERVER(null, "Flexera FlexNet", true), DISABLED(null, "Disabled", false), NONE(null, "No License", false);

    private final String featureString;
    private final String displayString;
    private final boolean allowAuthLicensing ;

    /**
     * Converts String license and returns corresponding UCDLicenseType. Returns NONE if no match.
     */
    public static UCDLicenseType getEnum(String licenseString) {
        // Matches constant names, not feature strings, and case-sensitively: "FLOATING" gives
        // FLOATING, while "floating" or "IBMUCD_SS_AGENT" gives NONE.
        UCDLicenseType license = NONE;
        // Null or empty input skips the lookup and stays NONE; unknown names land in the catch and
        // also stay NONE.
        if(licenseString != null && licenseString.length() != 0)
           try {
                license = valueOf(licenseString);
            }
            catch (IllegalArgumentException e) {
                // do nothing
            }
        return license;
    }

    private UCDLicenseType() {
        this.featureString = null ;
        this.displayString = null ;
        this.allowAuthLicensing = false ;
    }

    private UCDLicenseType(String featureString, String displayString) {
        this.featureString = featureString ;
        this.displayString = displayString ;
        this.allowAuthLicensing = false ;
    }

    /**
     * The third argument becomes allowAuthLicensing; constants built with the two-argument form
     * get false.
     */
    private UCDLicenseType(String featureString, String displayString, boolean showAutoLicensing) {
        this.featureString = featureString ;
        this.displayString = displayString ;
        this.allowAuthLicensing = showAutoLicensing ;
    }

    public String getFeatureString() {
        return this.featureString ;
    }

    public String getDisplayString() {
        return this.displayString ;
    }

    public boolean allowAuthLicensing() {
        return this.allowAuthLicensing ;
    }

    /**
     * Returns a JSONObject telling whether agent auth licensing is allowed for this type.
     */
    public JSONObject getJson() throws JSONException {
        // For AUTHORIZED this gives {"agentAuthLicense":true}; for FLOATING it gives false.
        JSONObject json = new JSONObject() ;
        json.put( "agentAuthLicense", this.allowAuthLicensing()) ;
        return json;
    }

}
