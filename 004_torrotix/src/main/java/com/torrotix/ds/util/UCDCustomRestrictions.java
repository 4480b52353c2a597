/*
 * Static helpers that build Hibernate like criteria as EscapedLikeExpression instances. The
 * MatchMode overloads wrap the value before passing it on; for example, ANYWHERE turns "ab" into
 * "%ab%".
 */
package com.torrotix.ds.util;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;

/**
 * UCD Hibernate Like Expression.
 * 
 * Extend Hibernate.like() expression with option to escape the search "%"
 * 
 */
public class UCDCustomRestrictions {
    
    /**
     * Package-private and empty, so callers outside this package use only the static methods.
     */
    UCDCustomRestrictions() {
    }
    
    public static Criterion like(final String propertyName, final String value) {
        return new EscapedLikeExpression(propertyName, value);
    }
    
    public static Criterion like(final String propertyName, final String value,
            final MatchMode matchMode) {
        return new EscapedLikeExpression(propertyName, matchMode.toMatchString(value));
    }
    
    /**
     * Passes the escape character and the case setting straight through; the value is used as
     * given, with no wildcards added.
     */
    public static Criterion like(final String propertyName, final String value,
            final Character escapeChar, boolean ignoreCase) {
        return new EscapedLikeExpression(propertyName, value, escapeChar, ignoreCase);
    }
    
    public static Criterion like(final String propertyName, final String value,
            final Character escapeChar, boolean ignoreCase, final MatchMode matchMode) {
        return new EscapedLikeExpression(propertyName, matchMode.toMatchString(value), escapeChar,
                ignoreCase);
    }

}
