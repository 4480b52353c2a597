package com.torrotix.security.authentication.ldap;

/**
 * The names of the directory attributes that hold a user's display name, e-mail address, phone
 * number and instant-messaging id. An empty or null name means the value is not read.
 */
public class LdapUserAttribKeys {
    private String nameKey;
    private String emailKey;
    private String phoneKey;
    private String imKey;

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getEmailKey() {
        return emailKey;
    }

    public void setEmailKey(String emailKey) {
        this.emailKey = emailKey;
    }

    public String getPhoneKey() {
        return phoneKey;
    }

    public void setPhoneKey(String phoneKey) {
        this.phoneKey = phoneKey;
    }

    public String getImKey() {
        return imKey;
    }

    public void setImKey(String imKey) {
        this.imKey = imKey;
    }
}
