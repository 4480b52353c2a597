/*
 * Records where a found entry keeps its user name, either as a component of its DN or as an
 * attribute of the entry, and getUserName reads it from there.
 */
package com.torrotix.security.authentication.ldap;

import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang.StringUtils;

public class LdapUserNameLocation {

    private final String userDN;
    private final String nameIdentifier;
    /**
     * True means nameIdentifier is an attribute read from the entry; false means it is the type
     * prefix of a DN component.
     */
    private final boolean attribute;
    private final LdapUtil util;

    public LdapUserNameLocation(String userDN, String nameIdentifier, boolean attribute) {
        this.userDN = userDN;
        this.nameIdentifier = nameIdentifier;
        this.attribute = attribute;
        this.util = new LdapUtil();
    }

    public String getUserDN() {
        return userDN;
    }

    public String getNameIdentifier() {
        return nameIdentifier;
    }

    public boolean isAttribute() {
        return attribute;
    }

    /**
     * In DN mode the loop runs from index size-1 down, and since LdapName puts the rightmost
     * component at 0 it starts with the leftmost: "uid=jdoe,ou=people,dc=example" with "uid" gives
     * "jdoe". The match is by prefix, the context is used only in attribute mode, and an empty
     * result throws in either mode.
     */
    public String getUserName(InitialDirContext context) throws Exception {
        String userName = null;
        if (!this.isAttribute()) {
            LdapName ldapName = new LdapName(userDN);
            for (int namePos = ldapName.size() - 1; namePos >= 0; namePos--) {
                String namePart = ldapName.get(namePos);
                if (namePart.startsWith(this.getNameIdentifier())) {
                    userName = namePart.substring(namePart.indexOf("=") + 1);
                    break;
                }
            }
            if (StringUtils.isEmpty(userName)) {
                throw new Exception("Unable to get user name from LDAP search result: "
                        + userDN + " using name part identifier: " + this.getNameIdentifier());
            }
        }
        else {
            Attributes attribs = context.getAttributes(this.getUserDN());
            userName = util.getAttribute(attribs, this.getNameIdentifier());
            if (StringUtils.isEmpty(userName)) {
                throw new Exception("Unable to get user name from LDAP search result: "
                        + userDN + " using attribute: " + this.getNameIdentifier());
            }
        }

        return userName;
    }
}
