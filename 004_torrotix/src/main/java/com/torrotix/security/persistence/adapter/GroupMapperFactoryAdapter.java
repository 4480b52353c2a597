/*
 * Implements GroupMapperFactory with no mappers stored: groupMapperExists returns false,
 * createGroupMapper and both lookups return null, and getAllGroupMappers returns null rather than
 * an empty list, so a subclass overrides only the calls it supports.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.persistence.GroupMapperFactory;

import java.util.List;

public class GroupMapperFactoryAdapter implements GroupMapperFactory {

    @Override
    public GroupMapper createGroupMapper(String name)
        throws AirSecurityException {
        return null;
    }

    @Override
    public List<GroupMapper> getAllGroupMappers() {
        return null;
    }

    @Override
    public GroupMapper getGroupMapperById(String id) {
        return null;
    }

    @Override
    public GroupMapper getGroupMapperByName(String name) {
        return null;
    }

    @Override
    public boolean groupMapperExists(String name) {
        return false;
    }
}
