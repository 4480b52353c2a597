package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The preferences for a user.
 */
public class UserPreferences {

    /**
     * Defines the possible default team mapping scenarios.
     */
    public enum DefaultTeamMappingType {
        
        /**
         * don't apply any default team mappings
         */
        DEFAULT_TEAM_MAPPINGS_NONE,
             
        /**
         * apply user supplied teams via default team mappings
         */
        DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS,
             
        /**
         * apply all teams via default team mappings
         */
        DEFAULT_TEAM_MAPPINGS_ALL
    }
    
    private static final String LOCALE_LANGUAGE = "localeLanguage";
    private static final String LOCALE_COUNTRY = "localeCountry";
    private static final String LOCALE_VARIANT = "localeVariant";
    private static final String DATE_PATTERN = "datePattern";
    private static final String TIME_PATTERN = "timePattern";
    private static final String DISMISSED_ALERT_PREFIX= "dismissed_";
    private static final String SUPPRESS_ALERTS = "suppressAlerts";
    private static final String BASE_TEXT_DIR = "baseTextDir";
    private static final String CALENDAR = "calendar";
    static final String DEFAULT_TEAM_MAPPING_TYPE = "defaultTeamMappings";
    private static final String DEFAULT_TEAM_MAPPINGS = "defaultTeamMappingTeam";

    private SecurityUser user;


    /**
     * Constructor.
     *
     * @param   user  the user whose preferences are handled
     */
    public UserPreferences(SecurityUser user) {
        // Precondition: user must not be null, because its ID is read right away. The object
        // passed in is replaced by a fresh copy loaded by ID, and every later read or write goes
        // to that copy.
        this.user = user;
        // force all user properties to be loaded
        TxManager txman = UDTxManagerLookup.get();
        try {
            txman.begin();
            this.user = SecurityConfiguration.getUserFactory()
                    .getUserById(this.user.getId());
            // Loads the properties while the transaction is still open.
            this.user.getProperties();
            // The system-wide setting can only force suppression on. It never writes "false", so a
            // user's own "true" survives when the system setting is off.
            if (SystemConfiguration.getInstance().getSuppressAlerts()) {
                this.user.setPropertyValue(SUPPRESS_ALERTS, "true");
            }

            // Commit comes before end. If anything above throws, end runs without a commit and the
            // forced suppressAlerts value is not committed.
            txman.commit();
        }
        finally {
            txman.end();
        }
    }


    /**
     * Gets the locale for this user.
     *
     * @return The locale for this user.
     */
    public Locale getLocale() {
        // Language is required. Country is used only with a language, and variant only with both.
        // For example, language "fr" with no country gives new Locale("fr"), and no language gives
        // the default locale whatever country is stored.
        Locale result = TranslateUtil.getDefaultLocale();
        String language = user.getPropertyValue(LOCALE_LANGUAGE);
        String country = user.getPropertyValue(LOCALE_COUNTRY);
        String variant = user.getPropertyValue(LOCALE_VARIANT);

        if (language != null) {
            if (country != null) {
                if (variant != null) {
                    result = new Locale(language, country, variant);
                }
                else {
                    result = new Locale(language, country);
                }
            }
            else {
                result = new Locale(language);
            }
        }

        return result;
    }


    /**
     * Sets the locale for this user.
     *
     * @param   locale  The locale to be set for this user.
     */
    public void setLocale(Locale locale) {
        // Locale getters return "" for absent parts, so all three properties are always written.
        // Locale.ROOT is stored as an empty language, which hasUserDefinedLocale reports as
        // defined and isLocaleRoot catches.
        user.setPropertyValue(LOCALE_LANGUAGE, locale.getLanguage());
        user.setPropertyValue(LOCALE_COUNTRY, locale.getCountry());
        user.setPropertyValue(LOCALE_VARIANT, locale.getVariant());
    }

    /**
     * Checks if this user has a user-defined locale.
     * @return the state of user-defined locale for this user
     */
    public boolean hasUserDefinedLocale() {
        String language = user.getPropertyValue(LOCALE_LANGUAGE);
        return (language != null);
    }


    /**
     * Sets the date pattern for this user.
     *
     * @param   pattern  The date pattern to be set for this user.
     */
    public void setDatePattern(String pattern) {
        user.setPropertyValue(DATE_PATTERN, pattern);
    }


    /**
     * Sets the time pattern for this user.
     *
     * @param   pattern  The time pattern to be set for this user.
     */
    public void setTimePattern(String pattern) {
        user.setPropertyValue(TIME_PATTERN, pattern);
    }


    /**
     * Gets the date pattern for this user.
     *
     * @return The date pattern for this user.
     */
    public String getDatePattern() {
        String result = null;
        String datePattern = user.getPropertyValue(DATE_PATTERN);
        if (datePattern != null) {
            result = datePattern;
        }
        return result;
    }


    /**
     * Gets the time pattern for this user.
     *
     * @return The time pattern for this user.
     */
    public String getTimePattern() {
        String result = null;
        String timePattern = user.getPropertyValue(TIME_PATTERN);
        if (timePattern != null) {
            result = timePattern;
        }
        return result;
    }


    /**
     * Gets the state of whether or not a specified alert has been shown/dismissed.
     *
     * @param   alertName  The name of the alert to have its state retrieved
     * @return            The dismissed state of the alert
     */
    public boolean isDismissedAlert(String alertName) {
        // The prefix is added only when missing, as setAlert does. An unset value, or anything
        // other than a case-insensitive "true", reads as false.
        if (!alertName.startsWith(DISMISSED_ALERT_PREFIX)) {
            alertName = DISMISSED_ALERT_PREFIX + alertName;
        }
        return Boolean.valueOf(user.getPropertyValue(alertName));
    }


    /**
     * Retrieves all of the alerts for this user and their current state (shown/dismissed).
     *
     * @return  The dismissed state of each alert, keyed by property name
     */
    public Map<String, Boolean> getAllAlerts() {
        Map<String, String> userProps = user.getProperties();
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        for (String key : userProps.keySet()) {
            // Only prefixed properties count as alerts, and the keys keep their prefix.
            if (key.startsWith(DISMISSED_ALERT_PREFIX)) {
                result.put(key, Boolean.valueOf(userProps.get(key)));
            }
        }
        return result;
    }


    /**
     * Sets the state of whether or not a specified alert has been shown/dismissed.
     *
     * @param   key  The ID of the alert to set the state for this user
     * @param   value  The state of the alert whether or not it has been shown/dismissed
     */
    public void setAlert(String key, boolean value) {
        // The prefix is added only when missing, so "welcome" and "dismissed_welcome" name the
        // same property.
        if (!key.startsWith(DISMISSED_ALERT_PREFIX)) {
            key = DISMISSED_ALERT_PREFIX + key;
        }
        user.setPropertyValue(key, Boolean.toString(value));
    }


    /**
     * Resets every alert of this user to not dismissed.
     */
    public void dismissAllAlerts() {
        // The keys come back already prefixed, so setAlert does not prefix them twice.
        Map<String, Boolean> alerts = getAllAlerts();
        for (String key : alerts.keySet()) {
            setAlert(key, false);
        }
    }


    /**
     * Returns the state of whether or not to suppress alerts.
     *
     * @return  boolean value indicating whether or not to suppress alerts
     */
    public boolean isSuppressAlerts() {
        return Boolean.valueOf(user.getPropertyValue(SUPPRESS_ALERTS));
    }


    /**
     * Sets a boolean value indicating whether or not to suppress alerts.
     *
     * @param   suppress  boolean value indicating whether or not to suppress alerts
     */
    public void setSuppressAlerts(boolean suppress) {
        user.setPropertyValue(SUPPRESS_ALERTS, Boolean.toString(suppress));
    }


    /**
     * Sets the user's base text direction.
     *
     * @param baseTextDir An ICU dir string
     */
    public void setBaseTextDir(String baseTextDir) {
        user.setPropertyValue(BASE_TEXT_DIR, baseTextDir);
    }


    /**
     * Gets the user's base text direction.
     *
     * @return An ICU dir string
     */
    public String getBaseTextDir() {
        return user.getPropertyValue(BASE_TEXT_DIR);
    }


    /**
     * Sets the user's calendar preference.
     *
     * @param calendar An ICU calendar string
     */
    public void setCalendar(String calendar) {
        user.setPropertyValue(CALENDAR, calendar);
    }


    /**
     * Gets the user's calendar preference.
     *
     * @return An ICU calendar string
     */
    public String getCalendar() {
        return user.getPropertyValue(CALENDAR);
    }

    /**
     * Sets the default team mapping type for the user's preference.
     *
     * @param defaultTeamMappingType A {@link DefaultTeamMappingType}
     */
    public void setDefaultTeamMappingType(DefaultTeamMappingType defaultTeamMappingType) {
        user.setPropertyValue(
                DEFAULT_TEAM_MAPPING_TYPE, defaultTeamMappingType.toString());
    }


    /**
     * Gets the default team mapping type for the user's preference.
     * <p> If not set returns {@code DEFAULT_TEAM_MAPPINGS_ALL} as default type.
     *
     * @return A {@link DefaultTeamMappingType}
     */
    public DefaultTeamMappingType getDefaultTeamMappingType() {
        String teamMappingString = user.getPropertyValue(
                DEFAULT_TEAM_MAPPING_TYPE);
        // An unset or empty value means ALL. Any other stored text must match an enum name
        // exactly, or valueOf throws IllegalArgumentException.
        DefaultTeamMappingType result = DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_ALL;
        if (!StringUtils.isEmpty(teamMappingString)) {
            result = DefaultTeamMappingType.valueOf(teamMappingString);
        }
        return result;
    }


    /**
     * Save selected teams
     *
     * @param teams list of {@link TeamSpace TeamSpace.class}
     */
    public void setDefaultTeamMappings(List<TeamSpace> teams) {
        // IDs are stored comma-joined. For example, teams with IDs a and b give "a,b". A null or
        // empty list stores "".
        String teamMappingsString = "";
        if (teams != null) {
            for (TeamSpace team : teams) {
                if (teamMappingsString.length() != 0) {
                    teamMappingsString += ",";
                }
                teamMappingsString += team.getId();
            }
        }

        user.setPropertyValue(
                DEFAULT_TEAM_MAPPINGS, teamMappingsString);
    }


    /**
     * If selected team mapping type is {@code DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS}
     * returns teams stored.
     *
     * @return list of {@link TeamSpace TeamSpace.class}
     */
    public List<TeamSpace> getDefaultTeamMappings() {
        List<TeamSpace> result = new ArrayList<TeamSpace>();
        String teamIdsString = user.getPropertyValue(
                DEFAULT_TEAM_MAPPINGS);
        // Stored IDs are ignored unless the type is SPECIFIC_TEAMS, so switching the type away and
        // back brings the old list back.
        if (teamIdsString != null
            && getDefaultTeamMappingType()
                    == DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS) {
            String[] teamIds = teamIdsString.split(",");
            for (String teamIdString : teamIds) {
                // Empty segments from "" or stray commas are skipped.
                if (!StringUtils.isEmpty(teamIdString)) {
                    TeamSpace team = SecurityConfiguration.getTeamFactory()
                            .getTeamById(teamIdString);

                    // A repeated ID adds the team only once, keeping first-seen order.
                    if (!result.contains(team)) {
                        result.add(team);
                    }
                }
            }
        }

        return result;
    }

    /**
     *  Checks if user's locale has {@code undefined} locale.
     * @return state of the locale property
     */
    public boolean isLocaleRoot() {
        // Locale.ROOT has an empty language, country and variant, which is what
        // setLocale(Locale.ROOT) stores.
        return Locale.ROOT.equals(getLocale());
    }
}
