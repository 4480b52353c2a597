package com.torrotix.commons.webext.util;

/**
 * The parts of an object's JSON that a REST resource can be asked for. AbstractResource.toJSON
 * merges the parts requested; with none it gives BASIC. The names match the "outputType" query
 * parameter of table requests (WebextTableFilter upper-cases it).
 */
public enum JSONOutputType {

    /** BASIC, EXTENDED, LINKED and SECURITY together. */
    ALL,

    /** The object's own fields. */
    BASIC,

    /** Details that cost more to gather than the basic fields. */
    EXTENDED,

    /** Related objects, nested under their own keys. */
    LINKED,

    /** What the current user may do with the object. */
    SECURITY,

    /** The form written by exports and read back by imports (no ids of this server). */
    EXPORT;
}
