/*
 * Orders team resource assignments by their resources through NamedComparator. Non-null
 * assignments sort before null ones, and two null assignments are rejected.
 */
package com.torrotix.security;

import java.util.Comparator;

public class ResourceForTeamComparator 
implements Comparator<ResourceForTeam> 
{
    

    // Compare ===============================================================

    @Override
    public int compare(ResourceForTeam o1, ResourceForTeam o2) {
        int result = 0;
        
        if (o1 == null && o2 == null) {
            throw new IllegalArgumentException("Can't compare two null objects.");
        }
        else if (o1 != null && o2 == null) {
            // compare(x, null) is -1 and compare(null, x) is 1, so null entries sort to the end.
            result = -1;
        }
        else if (o1 == null && o2 != null) {
            result = 1;
        }
        else {
            // Only the first argument's resource is checked before delegating. When it is null and
            // the other is not, the result stays 0.
            if (o1.getResource() == null && o2.getResource() == null) {
                throw new IllegalArgumentException("Can't compare two null teams.");
            }
            else if (o1.getResource() != null) {
                result = new NamedComparator().compare(
                                        o1.getResource(),
                                        o2.getResource());
            }
        }
        
        return result;
    }
}
