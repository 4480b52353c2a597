/*
 * Exposes the current user's preferences over REST under /security/userPreferences: a GET returns
 * them as JSON and a PUT overwrites them from a submitted JSON object, while smaller POST
 * endpoints dismiss, reset or suppress alerts. Each handler finds the caller through
 * UserLookup.getUser and edits the UserPreferences object that UserLookup.getPreferences returns;
 * no separate save call appears here. getBasicJSON overrides the base-class hook that turns one
 * UserPreferences into JSON. Several GET endpoints return fixed lists of choices for locale, date
 * and time pattern, text direction and calendar that a client can offer the user.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.team.TeamResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/security/userPreferences")
public class UserPreferencesResource extends AbstractResource<UserPreferences> {

    /**
     * Returns a new resource on every call rather than a shared instance; the class has no fields,
     * so any instance behaves the same.
     */
    public static UserPreferencesResource getInstance() {
        return new UserPreferencesResource();
    }

    @Override
    protected JSONObject getBasicJSON(UserPreferences target) throws Exception {
        JSONObject result = new JSONObject();
        // Alerts are copied from getAllAlerts as a name-to-flag object; true marks an alert
        // dismissed, as set by dismissUserAlertByName, and false is what resetUserAlert writes.
        JSONObject dismissedUserAlerts = new JSONObject(target.getAllAlerts());
        if(target.hasUserDefinedLocale()){
            result.put("locale", target.getLocale());
        } else {
            result.put("locale", TranslateUtil.getInstance().getCurrentLocale());
        }
        result.put("datePattern", target.getDatePattern());
        result.put("timePattern", target.getTimePattern());
        result.put("suppressAlerts", target.isSuppressAlerts());
        result.put("dismissedUserAlerts", dismissedUserAlerts);
        result.put("btdValue", target.getBaseTextDir());
        result.put("calendar", target.getCalendar());
        result.put("defaultTeamMappingType", target.getDefaultTeamMappingType());
        List<TeamSpace> teamMappings = target.getDefaultTeamMappings();
        // Team mappings are sent twice: as full team JSON for display and as a comma-joined string
        // of each team's toString, so two teams t1 and t2 give "t1,t2".
        result.put("defaultTeamMappings", new TeamResource().toJSON(teamMappings));
        result.put("defaultTeamMappingsString", StringUtils.join(teamMappings, ","));
        result.put("hasUserDefinedLocale", target.hasUserDefinedLocale());
        return result;
    }

    @GET
    @Produces("application/json")
    public JSONObject getUserPreferences() throws Exception {
        return toJSON(UserLookup.getPreferences(UserLookup.getUser()));
    }

    @PUT
    @Produces("text/plain")
    public Response setUserPreferences(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        SecurityUser user = UserLookup.getUser();
        UserPreferences preferences = UserLookup.getPreferences(user);

        // Locale
        String localeString = JSONUtilities.getStringFromJsonObject(submittedJson, "locale");
        // Only a string equal to the toString of one of SUPPORTED_LOCALES, or of Locale.ROOT
        // below, changes the locale; any other value, including a missing one, leaves the stored
        // locale unchanged.
        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            if (locale.toString().equals(localeString)) {
                // setLocale runs only when the value differs, so resubmitting the current locale
                // makes no setter call.
                if (!ObjectUtils.equals(preferences.getLocale(), locale)) {
                    preferences.setLocale(locale);
                }
            }
        }
        // Locale.ROOT is accepted here whether or not SUPPORTED_LOCALES lists it.
        if (Locale.ROOT.toString().equals(localeString)) {
            if (!ObjectUtils.equals(preferences.getLocale(), Locale.ROOT)) {
                preferences.setLocale(Locale.ROOT);
            }

        }

        // Date/Time Pattern
        String datePattern = JSONUtilities.getStringFromJsonObject(submittedJson, "datePattern");
        String timePattern = JSONUtilities.getStringFromJsonObject(submittedJson, "timePattern");
        // Empty or missing patterns are stored as null, which clears any earlier choice.
        if (StringUtils.isEmpty(datePattern)) {
            datePattern = null;
        }
        if (StringUtils.isEmpty(timePattern)) {
            timePattern = null;
        }
        preferences.setDatePattern(datePattern);
        preferences.setTimePattern(timePattern);
        
        String btdValue = JSONUtilities.getStringFromJsonObject(submittedJson, "btdValue");
        // An empty text direction, which is also the first entry getAvailableBTDValues offers, is
        // stored as null.
        if(StringUtils.isEmpty(btdValue)) {
            btdValue = null;
        }
        preferences.setBaseTextDir(btdValue);
        
        // Calendar
        String calendar = JSONUtilities.getStringFromJsonObject(submittedJson, "calendar");
        if(StringUtils.isEmpty(calendar)) {
            // A missing calendar falls back to Gregorian, the first value
            // getAvailableCalendarValues lists.
            calendar = "Gregorian";
        }
        preferences.setCalendar(calendar);

        // Default Team Mapping Type
        String defaultTeamMappingTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultTeamMappingType");
        UserPreferences.DefaultTeamMappingType mappingType = null;
        if(!StringUtils.isEmpty(defaultTeamMappingTypeString)) {
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // any other non-empty string; that ends the request after locale, patterns, text
            // direction and calendar were already set but before team mappings and alerts are
            // touched.
            mappingType = UserPreferences.DefaultTeamMappingType.valueOf(defaultTeamMappingTypeString);
        }
        if(mappingType != null) {
            preferences.setDefaultTeamMappingType(mappingType);
        }
        // Specific teams are read only for DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS, each array entry
        // being a team id looked up through the team factory; any other type, or an omitted type,
        // replaces the stored teams with an empty list.
        if(mappingType == UserPreferences.DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS) {
            JSONArray defaultTeamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "defaultTeamMappings");
            List<TeamSpace> teams = new ArrayList<TeamSpace>();
            for(int i=0; i<defaultTeamMappings.length(); i++){
                String teamId = defaultTeamMappings.getString(i);
                teams.add(SecurityConfiguration.getTeamFactory().getTeamById(teamId));
            }
            preferences.setDefaultTeamMappings(teams);
        } else {
            preferences.setDefaultTeamMappings(new ArrayList<TeamSpace>());
        }

        // Only alerts named in userAlerts change; each value is read as a JSON boolean, and every
        // other alert keeps its state.
        JSONObject userAlerts = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "userAlerts");
        if (userAlerts != null) {
            Iterator<?> keys = userAlerts.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                preferences.setAlert(key, userAlerts.getBoolean(key));
            }
        }

        return Response.ok().build();
    }

    /**
     * Dismisses all of the caller's own alerts; other users are not touched.
     */
    @POST
    @Path("dismissAlerts")
    @Produces("text/plain")
    public Response dismissAllUserAlerts () {
        UserPreferences userPreferences = UserLookup.getPreferences(UserLookup.getUser());
        userPreferences.dismissAllAlerts();
        return Response.ok().build();
    }

    /**
     * Sets only the caller's suppress flag; JAX-RS converts the path segment to the boolean
     * parameter.
     */
    @POST
    @Path("suppressAlerts/{suppress}")
    @Produces("text/plain")
    public Response suppressAllUserAlerts (@PathParam("suppress") boolean suppress) {
        UserPreferences userPreferences = UserLookup.getPreferences(UserLookup.getUser());
        userPreferences.setSuppressAlerts(suppress);
        return Response.ok().build();
    }

    @POST
    @Path("suppressAlerts/all/{suppress}")
    @Produces("text/plain")
    public Response suppressAllAlertsForAllUsers (@PathParam("suppress") boolean suppress) {
        // The permission check comes before any change, so a caller without the Settings Tab
        // action changes nothing. The system-wide flag is set first, then each user returned by
        // the user factory gets the same value.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        SystemConfiguration.getInstance().setSuppressAlerts(suppress);
        List<SecurityUser> users = SecurityConfiguration.getUserFactory().getAllUsers();
        for (SecurityUser user : users) {
            UserPreferences userPreferences = UserLookup.getPreferences(user);
            userPreferences.setSuppressAlerts(suppress);
        }
        return Response.ok().build();
    }

    /**
     * Marks the named alert dismissed by storing true under its name.
     */
    @POST
    @Path("dismissAlert/{alertName}")
    @Produces("text/plain")
    public Response dismissUserAlertByName(@PathParam("alertName") String alertName) {
        UserPreferences userPreferences = UserLookup.getPreferences(UserLookup.getUser());
        userPreferences.setAlert(alertName, true);
        return Response.ok().build();
    }


    /**
     * Stores false under the alert name, undoing dismissUserAlertByName.
     */
    @POST
    @Path("resetAlert/{alertName}")
    @Produces("text/plain")
    public Response resetUserAlert (@PathParam("alertName") String alertName) {
        UserPreferences userPreferences = UserLookup.getPreferences(UserLookup.getUser());
        userPreferences.setAlert(alertName, false);
        return Response.ok().build();
    }

    /**
     * Lists each supported locale as an object whose value is the Locale and whose displayName is
     * written in that locale's own language.
     */
    @GET
    @Path("availableLocales")
    @Produces("application/json")
    public JSONArray getAvailableLocales() throws Exception {
        JSONArray result = new JSONArray();

        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            JSONObject localeJson = new JSONObject();

            // The two Chinese locales get display names built from fixed UTF-8 byte arrays instead
            // of getDisplayName; every other locale names itself through getDisplayName(locale).
            if (locale == Locale.SIMPLIFIED_CHINESE) {
                byte[] simplifiedChineseByteArray = new byte[] { (byte) 0xE7, (byte) 0xAE, (byte) 0x80, (byte) 0xE4, (byte) 0xBD, (byte) 0x93,
                        (byte) 0xE4, (byte) 0xB8, (byte) 0xAD, (byte) 0xE6, (byte) 0x96, (byte) 0x87 };
                localeJson.put("displayName", new String(simplifiedChineseByteArray, "UTF-8"));
            }
            else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                byte[] traditionalChineseByteArray = new byte[] { (byte) 0xE7, (byte) 0xB9, (byte) 0x81, (byte) 0xE4, (byte) 0xBD, (byte) 0x93,
                        (byte) 0xE4, (byte) 0xB8, (byte) 0xAD, (byte) 0xE6, (byte) 0x96, (byte) 0x87 };
                localeJson.put("displayName", new String(traditionalChineseByteArray, "UTF-8"));
            }
            else {
                localeJson.put("displayName", locale.getDisplayName(locale));
            }

            localeJson.put("value", locale);
            result.put(localeJson);
        }

        return result;
    }

    /**
     * Fixed date choices in SimpleDateFormat letters, where MM is month, dd day and yyyy year.
     */
    @GET
    @Path("availableDatePatterns")
    @Produces("application/json")
    public JSONArray getAvailableDatePatterns() throws Exception {
        JSONArray result = new JSONArray();
        result.put("MM/dd/yyyy");
        result.put("MM-dd-yyyy");
        result.put("dd/MM/yyyy");
        result.put("dd-MM-yyyy");
        return result;
    }

    /**
     * hh:mm a is a 12-hour clock with an AM/PM marker; HH:mm is a 24-hour clock.
     */
    @GET
    @Path("availableTimePatterns")
    @Produces("application/json")
    public JSONArray getAvailableTimePatterns() throws Exception {
        JSONArray result = new JSONArray();
        result.put("hh:mm a");
        result.put("HH:mm");
        return result;
    }
    
    /**
     * The empty first entry stands for no text direction; setUserPreferences stores it as null.
     */
    @GET
    @Path("availableBTDValues")
    @Produces("application/json")
    public JSONArray getAvailableBTDValues() throws Exception {
        JSONArray result = new JSONArray();
        result.put("");
        result.put("Contextual");
        result.put("LTR");
        result.put("RTL");
        return result;
    }
    
    @GET
    @Path("availableCalendarValues")
    @Produces("application/json")
    public JSONArray getAvailableCalendarValues() throws Exception {
        JSONArray result = new JSONArray();
        result.put("Gregorian");
        result.put("Hebrew");
        result.put("Hijri");
        return result;
    }
}
