/*
 * Keeps sheets in step with a changed property default. PropDef calls sendEvent with the old
 * stored default, and the event records the sheet definition (by path when versioned, by id
 * otherwise), the property name, the old default and whether it was secure. handleEvent later
 * reloads the definition, reads its current default and writes it into each sheet whose own value
 * still equals the old one. Building the event and looking up the definition are shared with
 * PropDefDeletedListener.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * When the default value of a property definition changes, the sheets made from its sheet
 * definition (found through {@link PropertyConfiguration#getPropSheetLookup()}) that hold the old
 * default as their own value get the new default. Secure defaults travel in the event only in
 * their encrypted form.
 */
public class PropDefDefaultValueListener implements EventListener {

    private static final Logger log = Logger.getLogger(PropDefDefaultValueListener.class);

    public static final String EVENT_TYPE = "PropDefDefaultValueChanged";

    /**
     * Keys of the event properties; SECURE holds the text "true" or "false".
     */
    static final String OLD_DEFAULT_VALUE = "oldDefaultValue";
    static final String SECURE = "secure";

    /**
     * The event that names the definition, the property and its old default as stored.
     */
    public static class PropDefDefaultValueEvent extends Event {

        private static final long serialVersionUID = 1L;

        public PropDefDefaultValueEvent(PropSheetDef propSheetDef, String propDefName,
                String oldRawDefaultValue, boolean secure) {
            JSONObject properties = PropDefDeletedListener.createProperties(EVENT_TYPE, propSheetDef, propDefName);
            try {
                // A null old default is left out of the event properties instead of being stored.
                if (oldRawDefaultValue != null) {
                    properties.put(OLD_DEFAULT_VALUE, oldRawDefaultValue);
                }
                properties.put(SECURE, String.valueOf(secure));
            }
            catch (JSONException e) {
                throw new IllegalStateException("Cannot create the event", e);
            }
            setProperties(properties);
        }
    }

    /**
     * Announces the change through the sender; nothing when there is no sender or the definition
     * has not been stored yet.
     */
    public static void sendEvent(EventSender sender, PropSheetDef propSheetDef, String propDefName,
            String oldRawDefaultValue, boolean secure) {
        // isStored counts a versioned definition as stored once it has at least one version, and
        // an unversioned one once its version is set.
        if (sender != null && PropDefDeletedListener.isStored(propSheetDef)) {
            sender.sendEvent(new PropDefDefaultValueEvent(propSheetDef, propDefName, oldRawDefaultValue, secure));
        }
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        return new String[] { EVENT_TYPE };
    }

    @Override
    public void handleEvent(Event event) {
        String propDefName = event.getString(PropDefDeletedListener.PROP_DEF_NAME);
        PropSheetDef propSheetDef = PropDefDeletedListener.getPropSheetDef(event);
        PropSheetLookup lookup = PropertyConfiguration.getInstance().getPropSheetLookup();
        // The definition is the latest one found for the event, so the new default read below is
        // its current value, not the value at the time the event was sent.
        PropDef propDef = propSheetDef == null ? null : propSheetDef.getPropDef(propDefName);
        if (propDef == null || lookup == null) {
            log.debug("No sheets to update for the default of " + propDefName);
        }
        else {
            // The old default arrives as stored, so it is decrypted according to the secure flag
            // of the old type. Boolean.parseBoolean reads anything other than "true" (any case),
            // including null, as false.
            String oldDefault = clear(event.getString(OLD_DEFAULT_VALUE),
                    Boolean.parseBoolean(event.getString(SECURE)));
            String newDefault = propDef.getDefaultValue();
            for (PropSheet propSheet : lookup.getPropSheetsForPropSheetDef(propSheetDef)) {
                PropValue propValue = propSheet == null ? null : propSheet.getPropValueObject(propDefName);
                // Only a value held by the sheet itself is replaced; the identity check skips
                // values whose getPropSheet is another sheet. Example: old default "a", new "b": a
                // sheet holding "a" gets "b", while one holding "c" keeps it.
                if (propValue != null && propValue.getPropSheet() == propSheet
                        && equal(propValue.getValue(), oldDefault)) {
                    propSheet.setPropValue(propDef, newDefault);
                }
            }
        }
    }

    private static String clear(String stored, boolean secure) {
        String result = stored;
        if (secure && stored != null) {
            try {
                result = CryptStringUtil.decrypt(stored);
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot decrypt the old default value", e);
            }
        }
        return result;
    }

    /**
     * Null and empty count as equal, as in PropDef.sameClearValue, so a sheet with an empty value
     * follows a default that was null.
     */
    private static boolean equal(String a, String b) {
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        return left.equals(right);
    }
}
