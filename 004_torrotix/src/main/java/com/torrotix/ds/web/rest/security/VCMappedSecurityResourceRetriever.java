/*
 * Finds, for one team and one security resource type, the security resources whose latest
 * version-controlled record is not deleted and that are mapped to the team, together with the
 * roles of those mappings. The type name is fixed at construction; each call runs one native SQL
 * query on the current Hibernate session from UDTxManagerLookup and groups the rows into a map
 * from resource to role set.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.team.TeamParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;

public class VCMappedSecurityResourceRetriever {

    /**
     * Links the latest version entry to its security resource through metadata rows of the
     * security metadata generator, keeps resources mapped to the team given as the first
     * parameter, and through the exists subquery keeps only records whose type metadata equals the
     * second parameter. Hibernate expands {h-schema} and the {alias.*} column lists.
     */
    private final String queryString = new StringBuilder()
        .append("select ")
        .append("  {secres.*}, ")
        .append(" {resrole.*}")
        .append(" from ")
        .append(" {h-schema}vc_latest_version_entry lve ")
            .append("join  {h-schema}vc_persistent_record_metadata md on lve.persistent_record_id = md.persistent_record_id ")
            .append("join  {h-schema}sec_resource secres on md.metadata_value = secres.id ")
            .append("join  {h-schema}sec_resource_for_team rft on rft.sec_resource_id = secres.id ")
            .append("left outer join  {h-schema}sec_resource_role resrole on resrole.id = rft.sec_resource_role_id ")
        .append("where ")
        .append(" lve.deleted = 'N' ")
        .append(" and md.metadata_key = 'securityResourceId' ")
        .append(" and md.metadata_generator = 'com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator' ")
        .append(" and rft.sec_team_space_id = ? ")
        .append(" and exists ( ")
        .append("   select ")
        .append("     1 ")
        .append("   from ")
        .append("     {h-schema}vc_persistent_record_metadata submeta ")
        .append("   where ")
        .append("     submeta.persistent_record_id = md.persistent_record_id ")
        .append("     and submeta.metadata_key = 'securityResourceTypeName' ")
        .append("     and submeta.metadata_generator = md.metadata_generator ")
        .append("     and submeta.metadata_value = ? ")
        .append("   )")
        .toString();
        
    private final String resourceTypeName;
        
    public VCMappedSecurityResourceRetriever(String resourceTypeName) {
        // getClass() throws NullPointerException on a null type name, so a retriever cannot be
        // built without one.
        resourceTypeName.getClass();
        this.resourceTypeName = resourceTypeName;
    }
        
    /**
     * map from resource to roles mapped to this resource
     */
    @SuppressWarnings("unchecked")
    public Map<SecurityResource, Set<SecurityResourceRole>> retrieveMappedSecurityResources(TeamParam teamParam) {
        
        Map<SecurityResource, Set<SecurityResourceRole>> result = new HashMap<SecurityResource, Set<SecurityResourceRole>>();
        
        SQLQuery query = UDTxManagerLookup.get().getSession().createSQLQuery(queryString);
        // Positions are zero-based and follow the order of ? in the SQL: team id first, then type
        // name.
        query.setString(0, teamParam.getValue().getId());
        query.setString(1, resourceTypeName);
        query.addEntity("secres", SecurityResource.class);
        // The role table is left outer joined, so a mapping without a role gives null in row[1].
        query.addEntity("resrole", SecurityResourceRole.class);
        List<Object[]> resultList = query.list();
        
        for (Object[] row : resultList) {
        	SecurityResource secRes = (SecurityResource) row[0];
        	SecurityResourceRole role = (SecurityResourceRole) row[1];
        	// A resource mapped under roles A and B gives two rows and one key with set {A, B}; a
        	// roleless mapping adds null to the set, which HashSet allows. Within one session
        	// Hibernate returns one instance per entity, so repeated rows reach the same key.
        	Set<SecurityResourceRole> roleSet = result.get(secRes);
        	if (roleSet == null) {
        		roleSet = new HashSet<SecurityResourceRole>();
        		result.put(secRes, roleSet);
        	}
        	roleSet.add(role);
        }
        return result;
    }
}
