/*
 * Creates Rester instances from a base URL and a pair of credentials.
 */
package com.torrotix.ds.domain.integration.pattern.model;

/**
 * Creates Rester instances.
 */
public interface ResterFactory {

    public Rester createRester(String baseUrl, String username, String password);
    
}
