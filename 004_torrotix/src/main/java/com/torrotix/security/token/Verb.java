package com.torrotix.security.token;

/*
 * Enumerations for the HTTP Verbs that can be restricted
 */
public enum Verb {
    /**
     * ALL on a VerbToUrl matches any request verb.
     */
    GET, PUT, POST, DELETE, ALL;
}
