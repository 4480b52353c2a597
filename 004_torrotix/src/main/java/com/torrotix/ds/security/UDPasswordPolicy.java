/*
 * Enforces the password rules and the team-permission checks used by the security layer,
 * signalling every rejection by throwing an exception. A password must be non-null and reach a
 * minimum length taken from the system configuration. When that configuration requires complex
 * passwords, it must also use only an allowed character set, mix at least two character types and
 * differ from the user's names. Adding a resource to a team is open for the system team; for other
 * teams it needs membership or the security admin action, plus write access on existing resources.
 * Removing a resource follows the same rules as adding.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.Action;
import com.torrotix.security.Authority;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UDPasswordPolicy implements SecurityPolicy {

    /*
     * @see com.torrotix.security.SecurityPolicy#assertPasswordIsAcceptable(com.torrotix.security.SecurityUser,
     * java.lang.String)
     */
    @Override
    public void assertPasswordIsAcceptable(SecurityUser user, String password) {
        if (password == null) {
            throw new TranslatableException("Password cannot be null.");
        }

        // The minimum is read from the configuration on each call, so a password exactly that long
        // passes.
        if (password.length() < SystemConfiguration.getInstance().getMinumumPasswordLength()) {
            throw new TranslatableException("Password must be at least %s characters long.",
                    SystemConfiguration.getInstance().getMinumumPasswordLength());
        }

        if (SystemConfiguration.getInstance().isRequireComplexPasswords()) {

            // we allow only printable ascii
            int numberOfTypesUsed = 0;
            String specialChars = "!@#$%^&*()_+|}{[]\"':;/><.,~`";
            final String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" + specialChars;

            // Any character outside this set, such as a space or a hyphen, rejects the password
            // before the types are counted.
            if (!StringUtils.containsOnly(password, validChars)) {
                throw new TranslatableException("Only these characters are acceptable as part of the password: %s",
                        validChars);
            }

            // Each of the four types adds at most one to the count: "abc123" scores 2 and passes,
            // while "abcdef" scores 1 and fails.
            if (StringUtils.containsAny(password, specialChars)) {
                numberOfTypesUsed++;
            }
            if (password.matches(".*[a-z].*")) {
                numberOfTypesUsed++;
            }
            if (password.matches(".*[A-Z].*")){
                numberOfTypesUsed++;
            }
            if (password.matches(".*[0-9].*")){
                numberOfTypesUsed++;
            }

            // Fewer than two types throws; otherwise the else branch compares the password with
            // both names.
            if (numberOfTypesUsed < 2) {
                /*
                 * check that it contains two of the following case-sensitive
                 * symbols in the table below: a b c d e f g h i j k l m n o p
                 * q r s t u v w x y z A B C D E F G H I J K L M N O P Q R S T U
                 * V W X Y Z 0 1 2 3 4 5 6 7 8 9 ! @ # $ % ^ & * ( ) _ + | } {
                 * [ ] " ' : ; / > < . , ~ `
                 */
                throw new TranslatableException("Password must use at least two of the four character types: upper, lower, digits, special characters.");
            }

            else if (password.equalsIgnoreCase(user.getName())
                    || password.equalsIgnoreCase(user.getActualName())) {
                // Reached only with complex passwords enabled, and the comparison ignores case:
                // for a user named "jsmith1", "JSmith1" is rejected.
                throw new TranslatableException(
                        "Password must not be the same as the username or user's real name.");
            }
        }
    }

    /*
     * @see com.torrotix.security.SecurityPolicy#assertUserCanAddResourceToTeam(com.torrotix.security.SecurityUser, com.torrotix.security.SecurityResource, com.torrotix.security.TeamSpace, com.torrotix.security.SecurityResourceRole)
     */
    @Override
    public void assertUserCanAddResourceToTeam(SecurityUser user, SecurityResource resource, TeamSpace team, SecurityResourceRole role)
    throws com.torrotix.security.AirSecurityException {
        boolean result = true;
        // For the system team, result stays true and no further check runs.
        if (!SecurityConfiguration.getInstance().getSystemTeamId().equals(team.getId())) {
            Action secAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
            List<TeamSpace> userTeams = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(
                        user);
            // Either membership in the target team or permission for the configured security admin
            // action is enough at this stage.
            result = userTeams.contains(team) || Authority.getInstance().hasPermission(secAction);
            // New resources skip the write check and keep the membership result.
            if (result && !resource.isNew()) {
                Action writeAction = SecuritySchemaHelper.getInstance().getWriteActionForResourceType(
                            resource.getResourceType());
                // With no write action for the resource type, or no team spaces on the resource
                // yet, the membership result stands; otherwise the user's write access on the
                // resource decides.
                if (writeAction != null && !resource.getTeamSpaces().isEmpty()) {
                    result = SecurityConfiguration.getUserFactory().checkUserAccess(
                                user, writeAction, resource);
                }
            }
        }

        // Throwing is the only signal of refusal; the method returns normally when allowed.
        if (!result) {
            throw new com.torrotix.security.AirSecurityException("User does not have correct permissions for adding resource to team " + team.getName());
        }
    }

    /*
     * @see com.torrotix.security.SecurityPolicy#assertUserCanRemoveResourceFromTeam(com.torrotix.security.SecurityUser, com.torrotix.security.SecurityResource, com.torrotix.security.TeamSpace, com.torrotix.security.SecurityResourceRole)
     */
    @Override
    public void assertUserCanRemoveResourceFromTeam(SecurityUser user, SecurityResource resource, TeamSpace team, SecurityResourceRole role) throws com.torrotix.security.AirSecurityException {
        // Removal passes the same arguments to the add check, so the rules for both are identical.
        assertUserCanAddResourceToTeam(user, resource, team, role);
    }

}
