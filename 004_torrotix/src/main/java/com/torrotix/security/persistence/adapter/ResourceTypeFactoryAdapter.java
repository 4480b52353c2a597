/*
 * Provides a ResourceTypeFactory that holds no types: createResourceType and the id and name
 * lookups return null, resourceTypeExists is false, deleteResourceType does nothing, and the list
 * queries return null rather than empty lists.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;

import java.util.List;

public class ResourceTypeFactoryAdapter implements ResourceTypeFactory {


	@Override
	public SecurityResourceType createResourceType(String typeName)
			throws AirSecurityException {
		return null;
	}

	@Override
	public void deleteResourceType(SecurityResourceType securityResourceType)
		throws AirSecurityException{
	}

	@Override
	public List<SecurityResourceType> getAllResourceTypes() {
		return null;
	}
	
	@Override
	public List<SecurityResourceType> getAllResourceTypesForTeam(TeamSpace team) {
		return null;
	}

	@Override
	public SecurityResourceType getResourceTypeById(String resourceTypeId) {
		return null;
	}

	@Override
	public SecurityResourceType getResourceTypeByName(String name) {
		return null;
	}

	@Override
	public boolean resourceTypeExists(String name) {
		return false;
	}

	/**
	 * Returns null whatever the type, matching getAllResourceTypesForTeam, which returns null for
	 * every team.
	 */
	@Override
	public List<ResourceForTeam> getAllResourceTeamMappingsForType(SecurityResourceType resourceType) {
		return null;
	}

}
