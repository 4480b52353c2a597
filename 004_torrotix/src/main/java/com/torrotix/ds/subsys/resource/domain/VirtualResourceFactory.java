/*
 * Hibernate-backed factory for cloud connection records. It creates them after rejecting a
 * duplicate url and username pair, looks them up by id, by url and username, or by url, and lists
 * them by name. Deleting a connection stamps a ghosted date instead of removing the row, and the
 * url, username and list queries skip any row whose ghostedDate is not 0. It also answers team
 * security mapping queries for the ds_cloud_connection table through ghost-aware retrievers.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class VirtualResourceFactory 
    extends DatabaseFactory 
    implements SecurableFactory {
    
    /**
     * Public string keys exposed for use with cloud-related data. Nothing in this class reads
     * them.
     */
    public static final String CLOUD_URL = "cloudUrl";
    public static final String CLOUD_RESOURCE_ID = "patternId";
    public static final String CLOUD_ID = "cloudId";
    public static final String PATTERN_TYPE = "patternType";
    public static final String MODEL = "model";

    /**
     * @deprecated Use {@link FactoryLookup#getVirtualResourceFactory()}
     */
    @Deprecated
    public static VirtualResourceFactory getInstance() {
        return FactoryLookup.getVirtualResourceFactory();
    }

    public enum PatternType {
        CLASSIC, NEXT
    };

    public VirtualResourceFactory() {
        super();
    }
    
    public CloudConnection createCloudConnection(
            String name,
            String url, 
            String username, 
            String password, 
            SecurityResource resource) throws GeneralSecurityException {
        // Only connections that are not ghosted count, so a url and username pair can be reused
        // once its connection is deleted.
        if (connectionExists(url, username)) {
            throw new TranslatableException(
                "Cloud connection with username \"%s\" for url \"%s\" already exists", 
                new Object[]{username, url});
        }
        
        SecurityUser currentUser = UserLookup.getUser();
        if (currentUser == null) {
            currentUser = UserLookup.getSystemUser();
        }

        CloudConnection result = new CloudConnection(name, url, username, password, resource);
        // Saved in the current session. The returned entity is the saved instance.
        getSession().save(result);

        return result;
    }
    
    public boolean connectionExists(String url, String username) {
        return getCloudConnectionForUrlAndUsername(url, username) != null;
    }
    
    public CloudConnection getCloudConnectionForUrlAndUsername(String url, String username) {
        Criteria criteria = getSession().createCriteria(CloudConnection.class);
        criteria.add(Restrictions.eq("url", url));
        criteria.add(Restrictions.eq("username", username));
        // A ghostedDate of 0 marks a live connection. uniqueResult returns null when nothing
        // matches and throws if more than one row matches.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return (CloudConnection) criteria.uniqueResult();
    }

    public CloudConnection getCloudConnectionForId(UUID id) {
        return (CloudConnection) getEntityForId(CloudConnection.class, id, "cloud_connection");
    }

    /**
	 * Delete the specified cloud connection.
	 * @param connection the connection to delete.
	 */
	public void deleteCloudConnection(CloudConnection connection) {
		// The caller must be allowed the "Delete" action first. The row is kept, and stamping the
		// current time in milliseconds hides it from every query that filters on ghostedDate 0.
		connection.assertAction("Delete");
		connection.setGhostedDate(new Date().getTime());
	}

	/**
	 * @return a list of all cloud connections.
	 */
    public List<CloudConnection> getAllCloudConnections() {
        // Returns a new list holding the query results, ordered by name ignoring case, with
        // ghosted connections left out.
        List<CloudConnection> result = new ArrayList<CloudConnection>();
        Criteria criteria = generateCriteria(CloudConnection.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<CloudConnection> connections = criteria.list();
        result.addAll(connections);
        return result;
    }
    
	/**
	 * @return a list of all cloud connections for the given url.
	 */
    public List<CloudConnection> getCloudConnectionsForUrl(String url) {
        // Same filtering and ordering as getAllCloudConnections, narrowed to one exact url.
        List<CloudConnection> result = new ArrayList<CloudConnection>();
        Criteria criteria = generateCriteria(CloudConnection.class);
        criteria.add(Restrictions.eq("url", url));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<CloudConnection> connections = criteria.list();
        result.addAll(connections);
        return result;
    }
    
    /**
     * @see SecurableFactory#getMappedSecurityResources(TeamParam)
     */
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // The retriever is built for the ds_cloud_connection table, so only cloud connection
        // mappings are returned.
        return new GhostableDBMappedSecurityResourceRetriever("ds_cloud_connection")
            .retrieveMappedSecurityResources(teamParam);
    }

    /**
     * @see SecurableFactory#getUnmappedSecurityResources(TeamParam, ResourceRoleParam, String)
     */
    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        // Builds a retriever for the same table and passes the team, role and name filter through
        // unchanged.
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_cloud_connection")
            .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

}
