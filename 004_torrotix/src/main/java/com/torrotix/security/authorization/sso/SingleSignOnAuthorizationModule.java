/*
 * Derives a user's groups from the value of a configured HTTP header. getCallbacks asks for the
 * header named in the realm, and getUserGroups expects that callback at index 0 of the array it
 * receives. The header value is split on a delimiter and optionally narrowed by a regex. The
 * remaining names pass through the realm's group mapper, and each resulting name is fetched or
 * created and saved as a Group.
 */
package com.torrotix.security.authorization.sso;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;

import org.apache.log4j.Logger;

public class SingleSignOnAuthorizationModule implements AuthorizationModule {

    /** The logger. */
    private static final Logger log = Logger.getLogger(SingleSignOnAuthorizationModule.class);

    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        SingleSignOnAuthorizationProperties props = 
            new SingleSignOnAuthorizationProperties(realm);

        // The single callback carries the configured header name; getUserGroups reads it by
        // position, so the two methods must keep the same order.
        return new Callback[] {
                new HttpHeaderCallback(props.getGroupsHeaderName()),
        };
    }

    /**
     * @throws AuthorizationException if a group cannot be created
     */
    @Override
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm, 
            Map<String, Object> context, Callback[] authorizationCallbacks) throws AuthorizationException {

        SingleSignOnAuthorizationProperties props = 
            new SingleSignOnAuthorizationProperties(realm);
        
        // Relies on the array built by getCallbacks, with the header callback first; any other
        // array fails the cast or the index.
        HttpHeaderCallback callback = (HttpHeaderCallback) authorizationCallbacks[0];

        String groupsHeader = callback.getHeaderValue();
        // A missing header yields no groups rather than an error.
        if (groupsHeader == null) {
            return new Group[0];
        }
        
        String groupsDelim = props.getGroupsDelimiter();
        
        String groupsRegex = props.getGroupsRegex();
        
        Set<String> groupNames = new HashSet<String>();
        
        // The delimiter is treated as a regular expression, as String.split requires, and defaults
        // to a comma. Pieces are not trimmed, so 'a, b' yields 'a' and ' b'.
        String[] headerGroupNames = groupsHeader.split((groupsDelim != null) ? groupsDelim : ","); 
        
        Set<String> validHeaderGroupNames = new HashSet<String>();
        
        // Without a regex, every piece is kept. Either way the names go into a set, which removes
        // repeats.
        if (groupsRegex != null) {
            validHeaderGroupNames = getMatchedGroupNames(headerGroupNames, groupsRegex);
        }
        else {
            validHeaderGroupNames = new HashSet<String>(Arrays.asList(headerGroupNames));
        }
            
        for (String headerGroupName : validHeaderGroupNames) {
            log.debug("Found SSO group '" + headerGroupName + "' for user '" + user.getName() + "'.");
            String[] mappedGroupNames = props.getMappedGroups(headerGroupName);
            if (mappedGroupNames != null) {
                Collections.addAll(groupNames, mappedGroupNames);
            }
        }
        Set<Group> groups = new HashSet<Group>();
        if (!groupNames.isEmpty()) {
            GroupFactory manager = SecurityConfiguration.getGroupFactory();
            for (String groupName : groupNames) {
                Group group = null;
                log.debug("Checking for existing group '" + groupName + "'.");
                // An existing group is fetched; otherwise it is created, enabled and saved through
                // the current Hibernate session. A creation failure aborts the call with an
                // AuthorizationException.
                if (manager.groupExists(realm, groupName)) {
                    log.debug("Found existing group '" + groupName + "'.");
                    group = manager.getGroupByName(realm, groupName);
                }
                else {
                    try {
                        group = manager.createGroup(realm, groupName);
                        log.debug("Created security group '" + groupName + "' from SSO.");
                    }
                    catch (AirSecurityException e) {
                        throw new AuthorizationException(e);
                    }
                    group.setEnabled(true);
                    HibernateSecurityConfig.getInstance()
                                           .getSessionLookup()
                                           .getSession()
                                           .save(group);
                }
                groups.add(group);
            }
        }
        
        return groups.toArray(new Group[groups.size()]);
    }
    
    /**
     * Keeps the names the regex matches, taking the first capturing group when the regex has one.
     */
    private Set<String> getMatchedGroupNames(String[] groupNames, String groupsRegex) {
        Set<String> groupsResult = new HashSet<String>();
        Pattern pattern = Pattern.compile(groupsRegex);
        for (String groupName: groupNames) {
            Matcher matcher = pattern.matcher(groupName);
            // find() accepts a match anywhere in the name. If the regex has a capturing group, its
            // first group becomes the name, so 'cn=([^,]+)' on 'cn=admins,ou=g' gives 'admins';
            // otherwise the matched text is used.
            if (matcher.find()) {
                String groupResult = "";
                if (matcher.groupCount() == 0) {
                    groupResult = matcher.group(0);
                }
                else {
                    groupResult = matcher.group(1);
                }
                // A first group that took no part in the match is null; null and empty results are
                // dropped, as are names the regex does not match.
                if ((groupResult != null) && (groupResult.length() > 0)) {
                    groupsResult.add(groupResult);
                }
            }
        }
        return groupsResult;
    }
}
