/*
 * Implements ResourceRoleFactory with no stored roles. Every creation and lookup returns null,
 * both resourceRoleExists forms return false, list queries return null, and deleteResourceRole
 * does nothing. The overloads that take excludeGhosted give the same answers as those without it,
 * so the flag has no effect here.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;

import java.util.List;

public class ResourceRoleFactoryAdapter implements ResourceRoleFactory {

	/**
	 * Returns null and throws no AirSecurityException for any resource type or name.
	 */
	@Override
	public SecurityResourceRole createResourceRole(
			SecurityResourceType resourceType, String name) throws AirSecurityException {

		return null;
	}

	@Override
	public void deleteResourceRole(SecurityResourceRole resourceRole) throws AirSecurityException {

	}

	@Override
	public List<SecurityResourceRole> getAllResourceRoles() {
		return null;
	}

	@Override
	public List<SecurityResourceRole> getAllResourceRolesForResourceType(
			SecurityResourceType resourceType) {
		return null;
	}

	@Override
	public SecurityResourceRole getResourceRoleById(String resourceRoleId) {
		return null;
	}

	@Override
	public SecurityResourceRole getResourceRoleByName(
			SecurityResourceType resourceType, String name) {

		return null;
	}
	
	/**
	 * The deprecated name-only lookup and its excludeGhosted variant both return null, as do the
	 * lookups scoped by resource type.
	 */
	@Override
	@Deprecated
	public SecurityResourceRole getResourceRoleByName(String name) {

		return null;
	}

	/**
	 * Both team overloads return null for any team, so callers iterating the roles of a team must
	 * check for null first.
	 */
	@Override
	public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team) {

		return null;
	}

	@Override
	public boolean resourceRoleExists(String name) {
		
		return false;
	}

    @Override
    public SecurityResourceRole getResourceRoleByName(String name, boolean excludeGhosted) {

        return null;
    }

    @Override
    public boolean resourceRoleExists(String name, boolean excludeGhosted) {
        
        return false;
    }

    @Override
    public List<SecurityResourceRole> getAllResourceRoles(boolean excludeGhosted) {
        return null;
    }

    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(
            SecurityResourceType resourceType, boolean excludeGhosted) {
        return null;
    }

    @Override
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType,
            String name, boolean excludeGhosted) {
        return null;
    }

    @Override
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team, boolean excludeGhosted) {
        return null;
    }
}
