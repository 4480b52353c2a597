package com.torrotix.ds.security;

import java.util.Collection;
import java.util.Iterator;

/**
 * Removes from a collection the secured objects that the current user may not read.
 */
public class SecuredCollectionFilter {

    public SecuredCollectionFilter() {
    }

    /**
     * Removes, in place, every object for which {@link UDSecured#hasRead()} is false.
     *
     * @param securedObjects a modifiable collection; null is left alone
     */
    public void filterOnReadPermission(Collection<? extends UDSecured> securedObjects) {
        if (securedObjects != null) {
            Iterator<? extends UDSecured> iterator = securedObjects.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().hasRead()) {
                    iterator.remove();
                }
            }
        }
    }
}
