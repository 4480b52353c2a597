/*
 * Exposes a single name string for an implementing object.
 */
package com.torrotix.security;

public interface Named {

    String getName();
}
