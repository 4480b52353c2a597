package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.vc.Handle;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * When a property definition is removed from a sheet definition, removes the values of that
 * name from the sheets made from the definition (found through
 * {@link PropertyConfiguration#getPropSheetLookup()}), unless the definition still defines the
 * property through its template.
 */
public class PropDefDeletedListener implements EventListener {

    private static final Logger log = Logger.getLogger(PropDefDeletedListener.class);

    public static final String EVENT_TYPE = "PropDefDeleted";

    static final String EVENT_TYPE_PROPERTY = "event_type_name";
    static final String PROP_SHEET_DEF_PATH = "propSheetDefPath";
    static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    static final String PROP_DEF_NAME = "propDefName";

    /**
     * The event that names the definition and the removed property.
     */
    public static class PropDefDeletedEvent extends Event {

        private static final long serialVersionUID = 1L;

        public PropDefDeletedEvent(PropSheetDef propSheetDef, String propDefName) {
            setProperties(createProperties(EVENT_TYPE, propSheetDef, propDefName));
        }
    }

    /**
     * Announces the removal through the sender; nothing when there is no sender or the definition
     * has not been stored yet, as no sheet can have been made from it.
     */
    public static void sendEvent(EventSender sender, PropSheetDef propSheetDef, String propDefName) {
        if (sender != null && isStored(propSheetDef)) {
            sender.sendEvent(new PropDefDeletedEvent(propSheetDef, propDefName));
        }
    }

    static boolean isStored(PropSheetDef propSheetDef) {
        return propSheetDef.isVersioned()
                ? propSheetDef.getPersistenceData().getVersionCount() > 0
                : propSheetDef.getVersion() != null;
    }

    static JSONObject createProperties(String eventType, PropSheetDef propSheetDef, String propDefName) {
        JSONObject result = new JSONObject();
        try {
            result.put(EVENT_TYPE_PROPERTY, eventType);
            if (propSheetDef.isVersioned()) {
                result.put(PROP_SHEET_DEF_PATH, propSheetDef.getPersistenceData().getPath());
            }
            else {
                result.put(PROP_SHEET_DEF_ID, propSheetDef.getId().toString());
            }
            result.put(PROP_DEF_NAME, propDefName);
        }
        catch (JSONException e) {
            throw new IllegalStateException("Cannot create the event", e);
        }
        return result;
    }

    /**
     * @return the latest version of the definition the event names, null if it is gone
     */
    static PropSheetDef getPropSheetDef(Event event) {
        PropSheetDef result;
        String path = event.getString(PROP_SHEET_DEF_PATH);
        if (path != null) {
            result = PropSheetDefFactoryRegistry.getFactory()
                    .getPropSheetDefForHandle(new Handle(path, Integer.valueOf(-1)));
        }
        else {
            result = PropSheetDefFactoryRegistry.getFactory()
                    .getPropSheetDefForId(UUID.fromString(event.getString(PROP_SHEET_DEF_ID)));
        }
        return result;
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
        String propDefName = event.getString(PROP_DEF_NAME);
        PropSheetDef propSheetDef = getPropSheetDef(event);
        PropSheetLookup lookup = PropertyConfiguration.getInstance().getPropSheetLookup();
        if (propSheetDef == null || lookup == null) {
            log.debug("No sheets to update for the removed property " + propDefName);
        }
        else if (propSheetDef.getPropDef(propDefName) == null) {
            for (PropSheet propSheet : lookup.getPropSheetsForPropSheetDef(propSheetDef)) {
                if (propSheet != null) {
                    propSheet.removePropValue(propDefName);
                }
            }
        }
    }
}
