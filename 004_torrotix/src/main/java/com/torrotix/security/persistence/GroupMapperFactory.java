/*
 * Declares group mapper creation, an existence check and lookup by group name, plus lookup by id
 * and a full listing; only creation declares AirSecurityException.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.GroupMapper;

import java.util.List;

public interface GroupMapperFactory {
    
    public boolean groupMapperExists(String groupName);
    
    public GroupMapper createGroupMapper(String groupName) throws AirSecurityException;
    
    public GroupMapper getGroupMapperByName(String groupName); 
    
    public GroupMapper getGroupMapperById(String id);
    
    public List<GroupMapper> getAllGroupMappers();
    
}
