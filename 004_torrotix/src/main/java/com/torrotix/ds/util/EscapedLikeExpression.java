package com.torrotix.ds.util;

import org.hibernate.criterion.LikeExpression;

/**
 * A Hibernate "like" restriction that can name an escape character, so that "%" and "_" in the
 * searched text match themselves when preceded by it, and can ignore case. Hibernate's own
 * LikeExpression does this but cannot be created outside its package.
 */
public class EscapedLikeExpression extends LikeExpression {

    private static final long serialVersionUID = 1L;

    /**
     * A case-sensitive "like" without an escape character.
     */
    public EscapedLikeExpression(String propertyName, String value) {
        super(propertyName, value);
    }

    /**
     * @param escapeChar the escape character of the value, or null for none
     * @param ignoreCase compare both sides in lower case
     */
    public EscapedLikeExpression(String propertyName, String value, Character escapeChar,
            boolean ignoreCase) {
        super(propertyName, value, escapeChar, ignoreCase);
    }
}
