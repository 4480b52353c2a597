package com.torrotix.ds.subsys.deploy.workflow.activity;

import static org.junit.Assert.assertEquals;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.algs.PbeAlg;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class PluginCommandActivityPasswordTest {

    @BeforeClass
    public static void setUpEncryption() {
        PbeAlg alg = new PbeAlg("test-only-password".toCharArray());
        CryptStringUtil.registerCryptStringAlgorithm(alg);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(alg);
    }

    /**
     * A restored step keeps its password encrypted: the export must hand that value on as it is,
     * and an update that keeps the masked password must get the plain text back.
     */
    @Test
    public void restoredPasswordIsExportedOnceEncryptedAndReusedInPlainText() throws Exception {
        String stored = CryptStringUtil.encrypt("s3cret");
        PluginCommandActivity activity = new PluginCommandActivity(UUID.randomUUID());
        activity.setProperty(PluginCommandActivity.PASSWORD, stored);

        assertEquals(stored, activity.getEncryptedPassword());
        assertEquals("s3cret", activity.getDecryptedPassword());
    }
}
