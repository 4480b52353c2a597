package com.torrotix.security;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders {@link Named} objects by name, ignoring case; names equal but for case are then ordered
 * case-sensitively, so the order is total for distinct names. Null objects and null names sort
 * after the others.
 */
public class NamedComparator
implements Comparator<Named>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Named o1, Named o2) {
        int result;

        if (o1 == o2) {
            result = 0;
        }
        else if (o1 == null) {
            result = 1;
        }
        else if (o2 == null) {
            result = -1;
        }
        else {
            result = compareNames(o1.getName(), o2.getName());
        }

        return result;
    }

    private int compareNames(String name1, String name2) {
        int result;

        if (name1 == null && name2 == null) {
            result = 0;
        }
        else if (name1 == null) {
            result = 1;
        }
        else if (name2 == null) {
            result = -1;
        }
        else {
            result = name1.compareToIgnoreCase(name2);
            if (result == 0) {
                result = name1.compareTo(name2);
            }
        }

        return result;
    }
}
