package com.torrotix.ds.subsys.deploy.license.hcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The stand-in licence client reaches no licence server: whatever server is configured, the
 * wrapper stays uninitialized and licences cannot be synchronised.
 */
public class FlexNetRefusedTest {

    @Test
    public void noServerSettingInitializesLicensing() throws Exception {
        FlexNetWrapper flexnet = FlexNetWrapper.withDefaults("server-id");
        flexnet.initialize("http://localhost:27000/request");

        assertFalse(flexnet.isInitialized());
        assertEquals(0, flexnet.getCurrentLicenseCount());
        try {
            flexnet.syncLicenses(1);
            fail("licences were synchronised");
        }
        catch (RuntimeException expected) {
            // not initialized
        }
    }
}
