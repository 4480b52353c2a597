/*
 * Produces a flat report of security users, one row per user who passes optional
 * authentication-realm and group filters. Before any data is read, run checks that the caller can
 * manage security. It then reads the filter ids from the report properties through
 * parseIdsFromProperty, walks every user from the user factory, and keeps those that match both
 * filters. Each kept row has nine values in the same order as the declared columns: name, real
 * name, email, realm name, joined group names, realm read-only flag, realm id, user id and an
 * access flag. An empty filter list places no restriction on that dimension.
 */
package com.torrotix.ds.subsys.report.domain.security_report.user;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.ReportResults;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SecurityReportUser extends AbstractReport {

    private static final long serialVersionUID = 1L;
    /**
     * Group id accepted by the filter parser without the UUID format check.
     */
    public static final String ADMIN_GROUP_ID = "20000000000000000000000000100000";
    /**
     * Second id that skips the UUID format check in parseIdsFromProperty.
     */
    private static final String INTERNAL_SECURITY_ID = "20000000000000000000000000000001";
    public static final String SECURITY_REPORT_USER_TYPE = "securityReportUser";
    private static final Logger log = Logger.getLogger(SecurityReportUser.class);

    public SecurityReportUser(String name, String description, String owner, boolean shared,
            Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    public SecurityReportUser(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props,
            List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns,
                isRestore);
    }

    @Override
    public ReportResults run() {
        // Runs before any user data is gathered, so a caller without security management rights
        // gets nothing.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // Column order here must match the order of values added to each row below;
        // "authRealmRead", "authRealmId", "userId" and "userAccess" come after the group names.
        List<String> columns = new ArrayList<>();
        columns.add("name");
        columns.add("actualName");
        columns.add("email");
        columns.add("authRealm");
        columns.add("groups");
        columns.add("authRealmRead");
        columns.add("authRealmId");
        columns.add("userId");
        columns.add("userAccess");
        ReportResults results = new ReportResults(columns);

        // Both lists are empty when the matching property is absent, blank or holds no valid ids,
        // and that disables the filter.
        List<String> authRealmIds = parseIdsFromProperty("authRealm");
        List<String> groupIds = parseIdsFromProperty("groups");

        List<SecurityUser> users =
                SecurityConfiguration.getUserFactory().getAllUsers();
        for (SecurityUser user : users) {
            //check for group membership
            boolean userBelongs = false;
            String userRealmId = user.getAuthenticationRealmId();
            // The user's groups are fetched once per user and reused for both the group filter and
            // the "groups" column.
            List<Group> userGroups =
                    SecurityConfiguration.getGroupFactory().getGroupsForUser(user);
            // Group filtering is an OR: the user passes if they belong to any one of the listed
            // groups. For example, with filter groups G1 and G2, a user in G2 only still passes.
            if (!groupIds.isEmpty()) {
                for (String filterGroupId : groupIds) {
                    Group group = SecurityConfiguration.getGroupFactory()
                            .getGroupById(filterGroupId);
                    if (userGroups.contains(group)) {
                        userBelongs = true;
                        break; //if it belongs to a single group then we are good.
                    }
                }
            }

            // Both filters must pass. A user whose realm id is not in a non-empty realm list is
            // skipped even if the group filter matched.
            if ((authRealmIds.isEmpty() || authRealmIds.contains(userRealmId))
                && (groupIds.isEmpty() || userBelongs)) {
                //this user passes the filters and should be added to the result set.
                List<String> result = new ArrayList<>();
                result.add(user.getName());
                result.add(user.getActualName());
                result.add(user.getEmail());
                // The realm is looked up by the user's realm id to show its name rather than its
                // id.
                result.add(
                        SecurityConfiguration.getAuthenticationRealmFactory()
                                .getAuthenticationRealmById(user.getAuthenticationRealmId())
                                .getName()
                );

                // Joins the translated group names with ", " and no trailing separator. Groups
                // named A and B give "A, B", and a user with no groups gets an empty string.
                String groupNames = "";
                for (int i = 0; i < userGroups.size(); i++) {
                    groupNames = groupNames + TranslateUtil.i18n(userGroups.get(i).getName());
                    if (i < userGroups.size() - 1) {
                        groupNames = groupNames + ", ";
                    }
                }
                result.add(groupNames);
                // The same realm is looked up again to record whether it is read-only, as the text
                // "true" or "false".
                result.add(String.valueOf(
                        SecurityConfiguration.getAuthenticationRealmFactory()
                                .getAuthenticationRealmById(user.getAuthenticationRealmId())
                                .isReadOnly()));
                result.add(user.getAuthenticationRealmId());
                result.add(user.getId());
                // Called with the same arguments for every row, not with the row's user, so the
                // value does not vary by the user in the row.
                Boolean hasAccess = SecuritySchemaHelper.getInstance().hasAction("Manage Security",
                        null);
                result.add(String.valueOf(hasAccess));
                // The row list is turned into an object array of nine values, lined up with the
                // nine columns.
                results.addRow(result.toArray(new Object[] {}));
            }
        }
        return results;
    }

    /**
     * Turns a comma-separated report property into a list of trimmed ids. Blank entries are
     * dropped, and entries that are not UUIDs are logged and dropped, except the two built-in ids.
     * A missing property gives an empty list.
     */
    private List<String> parseIdsFromProperty(String propKey) {
        List<String> parsedIds = new ArrayList<>();
        String propValue = getProperty(propKey);
        if (propValue != null) {
            // For example, "x, ,<valid uuid>" yields just the UUID: the blank piece is skipped and
            // "x" is logged as invalid.
            for (String id : propValue.split(",")) {
                String trimmedId = StringUtils.trimToNull(id);
                if (trimmedId != null) {
                    try {
                        /*
                         * Here the default admin group id and the internal security id are valid
                         * but the UUID.fromString
                         * method throws an exception on these default ids.
                         */
                        if (!(trimmedId.equals(ADMIN_GROUP_ID)) && !(trimmedId.equals(INTERNAL_SECURITY_ID))) {
                            // Used only for validation; the parsed UUID is discarded and the
                            // trimmed string itself is stored.
                            UUID.fromString(trimmedId);
                        }
                        parsedIds.add(trimmedId);
                    }
                    catch (IllegalArgumentException e) {
                        // Logs the untrimmed piece; the id is left out, so the filter works on
                        // whichever ids remain.
                        log.error(id + " is not a valid UUID.");
                    }
                }
            }
        }
        return parsedIds;
    }

}
