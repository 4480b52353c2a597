/*
 * Tests that secure property values stay hidden everywhere except a direct read. A secure value is
 * stored encrypted, read in clear only through getPropValue, and masked in safe reads and in the
 * JSON and XML forms. A definition of type SECURE makes values set on it secure and keeps its
 * default out of JSON. Sending the mask back through the REST update must not overwrite the stored
 * secret. A password-based algorithm is registered as the default once for the class, before any
 * secure value is encrypted.
 */
package com.torrotix.air.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.algs.PbeAlg;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class SecurePropertyTest {

    @BeforeClass
    public static void setUpEncryption() {
        // The algorithm is registered and made the default for the whole class, so every secure
        // value set by these tests is encrypted with it.
        PbeAlg alg = new PbeAlg("test-only-password".toCharArray());
        CryptStringUtil.registerCryptStringAlgorithm(alg);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(alg);
    }

    @Test
    public void secureValueIsStoredEncryptedAndShownMasked() throws Exception {
        PropSheet sheet = new PropSheet();
        PropValue password = sheet.setSecurePropValue("password", "s3cret");

        // The raw value is ciphertext, while getPropValue decrypts it back to the clear text.
        assertTrue(CryptStringUtil.isEncrypted(password.getRawValue()));
        assertEquals("s3cret", sheet.getPropValue("password"));
        assertEquals(PropValue.SECURE_MASK, sheet.getSafePropValue("password"));
        // Both serialised forms the server produces, JSON from the REST resource and XML from the
        // VC helper, are searched for the clear text.
        assertFalse(PropSheetResource.getInstance().toJSON(sheet).toString().contains("s3cret"));
        assertFalse(toXML(sheet).contains("s3cret"));
    }

    @Test
    public void secureDefinitionEncryptsDefaultAndNewValues() throws Exception {
        PropSheetDef def = new PropSheetDef("env");
        PropDef token = def.createPropDef(PropDef.PropDefType.SECURE, "token");
        token.setDefaultValue("default-token");
        PropSheet sheet = new PropSheet();
        sheet.setPropSheetDef(def);
        // This is a plain setPropValue call, yet because the definition for token is SECURE the
        // stored value is expected to come out secure.
        sheet.setPropValue("token", "given-token");

        assertTrue(sheet.getPropValueObject("token").isSecure());
        assertFalse(PropDefResource.getInstance().toJSON(token).toString().contains("default-token"));
        // The definition getter still returns the default in clear, even though its JSON form must
        // not contain it.
        assertEquals("default-token", token.getDefaultValue());
    }

    @Test
    public void maskSentBackKeepsTheSecureValue() throws Exception {
        PropSheet sheet = new PropSheet();
        sheet.setSecurePropValue("password", "s3cret");

        // The update sends SECURE_MASK as the value with secure set to true. The assertion below
        // requires that the stored secret survives unchanged.
        PropSheetResource.getInstance().updatePropValue(new PropSheetParam(sheet), "password",
                new JSONObject().put("value", PropValue.SECURE_MASK).put("secure", true));

        assertEquals("s3cret", sheet.getPropValue("password"));
    }

    /**
     * Builds the XML document through the sheet's VC helper and writes it out with the default
     * identity transformer, so the tests can search the serialised text.
     */
    private static String toXML(PropSheet sheet) throws Exception {
        Document doc = new PropSheetVCHelper().toXML(sheet);
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
