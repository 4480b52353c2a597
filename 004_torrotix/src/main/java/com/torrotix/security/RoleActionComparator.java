/*
 * Orders role-action grants by their actions through NamedComparator. Non-null grants sort before
 * null ones, and two null grants are rejected.
 */
package com.torrotix.security;

import java.util.Comparator;

public class RoleActionComparator implements Comparator<RoleAction>
{
    // Compare ===============================================================

    @Override
    public int compare(RoleAction o1, RoleAction o2) {
        int result = 0;

        if (o1 == null && o2 == null) {
            throw new IllegalArgumentException("Can't compare two null objects.");
        }
        else if (o1 != null && o2 == null) {
            // compare(x, null) is -1 and compare(null, x) is 1, so null grants sort to the end.
            result = -1;
        }
        else if (o1 == null && o2 != null) {
            result = 1;
        }
        else {
            if (o1.getAction() == null && o2.getAction() == null) {
                throw new IllegalArgumentException("Can't compare two null actions.");
            }
            else if (o1.getAction() != null) {
                result = new NamedComparator().compare(
                        o1.getAction(),
                        o2.getAction()
                        );
            }
        }

        return result;
    }
}
