/*
 * Resolves a request string to a group. It tries the string first as a group id, then as a group
 * name, searching realm by realm across every authorization realm and stopping at the first realm
 * that has a group with that name. A miss, including empty input, goes to throwNotFoundException
 * with the input in the message.
 */
package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;

import java.util.Iterator;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;

public class GroupParam extends AbstractParam<Group> {

    public GroupParam(Group group) {
        super(group);
    }

    public GroupParam(String input) throws WebApplicationException {
        super(input);
    }
    
    @Override
    protected Group parse(String input) throws Throwable {
        Group result = null;
        
        if (!StringUtils.isEmpty(input)) {
            result = SecurityConfiguration.getGroupFactory().getGroupById(input);
            
            if (result == null) {
                List<AuthorizationRealm> realms = SecurityConfiguration
                        .getAuthorizationRealmFactory().getAllAuthorizationRealms();
                
                // loop through them and find the first Group which is not null
                Iterator<AuthorizationRealm> iterator = realms.iterator();
                
                // Realms are searched in the order getAllAuthorizationRealms returns them. So when
                // two realms each hold a group with the same name, the group in the realm listed
                // first is returned.
                while (iterator.hasNext()) {
                    AuthorizationRealm realm = iterator.next();
                    result = SecurityConfiguration.getGroupFactory().getGroupByName(realm, input);
                    
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        
        if (result == null) {
            throwNotFoundException("No group for " + input);
        }
        
        return result;
    }
}
