package com.torrotix.security;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders authentication realms by their sort order, the order in which logins try them. Realms
 * with the same sort order are ordered by name.
 */
public class AuthenticationRealmOrderComparator
implements Comparator<AuthenticationRealm>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(AuthenticationRealm o1, AuthenticationRealm o2) {
        int result;

        if (o1.getSortOrder() < o2.getSortOrder()) {
            result = -1;
        }
        else if (o1.getSortOrder() > o2.getSortOrder()) {
            result = 1;
        }
        else {
            result = new NamedComparator().compare(o1, o2);
        }

        return result;
    }
}
