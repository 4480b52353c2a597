package com.torrotix.ds.rcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.rcl.ibmratl.LicenseException;

import org.junit.Test;

/**
 * No licence server is reachable through the stand-in licence client, so a licence check-out
 * through the tree's connection class fails and nothing is counted as held.
 */
public class LicenceRefusedTest {

    @Test
    public void checkoutIsRefusedAndNoLicenceIsHeld() {
        MultiLicenseRCLConnection connection =
            new MultiLicenseRCLConnection("agent-feature", "any-key");
        try {
            connection.attemptToChangeLicenseNumber(5);
            fail("a licence was checked out");
        }
        catch (LicenseException expected) {
            // refused
        }
        assertEquals(0, connection.getNumberCheckedOutLicenses());
    }
}
