/*
 * Requires securable factories to offer creating a security resource from a secured class and a
 * name.
 */
package com.torrotix.ds.persistence;

import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;

public interface SecurityResourceFactoryInterface extends SecurableFactory {
    public SecurityResource createResourceForSecured(Class<? extends UDSecured> securedClass, String name);
}
