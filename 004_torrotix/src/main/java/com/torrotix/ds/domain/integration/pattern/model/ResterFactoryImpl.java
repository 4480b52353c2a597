/*
 * Builds a plain Rester from the given arguments. The Rester normalises the base URL.
 */
package com.torrotix.ds.domain.integration.pattern.model;

/**
 * Default ResterFactory implementation.
 */
public class ResterFactoryImpl implements ResterFactory {

    @Override
    public Rester createRester(String baseUrl, String username, String password) {
        // A new instance on each call; no Resters are cached or shared.
        return new Rester(baseUrl, username, password);
    }

}
