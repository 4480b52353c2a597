/*
 * Checks that a property-sheet definition with a name and a description, turned into an XML
 * document by PropSheetDefVCHelper47, carries that description as an attribute of the document's
 * root element.
 */
package com.torrotix.ds.upgrade.upgrade47;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * PropSheetDefVCHelper47 writing a property-sheet definition.
 */
public class PropSheetDefVCHelper47Test {

    @Test
    public void descriptionIsWritten() throws Exception {
        PropSheetDef47 definition = new PropSheetDef47();
        definition.setName("sheet");
        definition.setDescription("the sheet's properties");

        Element element = new PropSheetDefVCHelper47().toXML(definition).getDocumentElement();
        assertEquals("the sheet's properties", element.getAttribute(PropSheetDefVCHelper47.DESCRIPTION_ATTRIBUTE));
    }
}
