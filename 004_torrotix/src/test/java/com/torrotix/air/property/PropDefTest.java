/*
 * Tests the validation rules of property definitions. A SELECT definition's default value fills a
 * sheet value that was never set, and its allowed values limit what is valid. A MULTI_SELECT value
 * is checked part by part after splitting on commas, and marking it required refuses empty text. A
 * TEXT pattern must match the whole value, while an empty value passes a definition that is not
 * required.
 */
package com.torrotix.air.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import org.junit.Test;

public class PropDefTest {

    @Test
    public void defaultValueFillsUnsetValueAndAllowedValuesAreChecked() {
        PropSheetDef def = new PropSheetDef("env");
        PropDef color = def.createPropDef(PropDef.PropDefType.SELECT, "color");
        color.addAllowedValue("red", "Red");
        color.addAllowedValue("blue", "Blue");
        color.setDefaultValue("red");
        PropSheet sheet = new PropSheet();
        sheet.setPropSheetDef(def);

        // The sheet holds no value for color, so the read falls through to the definition's
        // default.
        assertEquals("red", sheet.getPropValue("color"));
        assertTrue(color.isValidValue("blue"));
        assertFalse(color.isValidValue("green"));
    }

    @Test
    public void multiSelectChecksEachPartAndRequiredRefusesEmpty() {
        PropSheetDef def = new PropSheetDef("env");
        PropDef tags = def.createPropDef(PropDef.PropDefType.MULTI_SELECT, "tags");
        tags.addAllowedValue("a", "a");
        tags.addAllowedValue("b", "b");
        tags.setRequired(true);

        // Spaces around the parts are tolerated, and "a,c" fails because c is not allowed even
        // though a is.
        assertTrue(tags.isValidValue("a, b"));
        assertFalse(tags.isValidValue("a,c"));
        assertFalse(tags.isValidValue(""));
    }

    @Test
    public void patternMustMatchTheWholeValue() {
        PropDef port = new PropSheetDef("env").createPropDef(PropDef.PropDefType.TEXT, "port");
        port.setPattern("[0-9]+");

        assertTrue(port.isValidValue("8080"));
        assertFalse(port.isValidValue("80a"));
        // Empty text passes here because port is not required, so the pattern is not applied to
        // it.
        assertTrue(port.isValidValue(""));
    }
}
