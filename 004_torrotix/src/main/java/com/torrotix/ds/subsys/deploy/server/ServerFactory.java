/*
 * Persists and looks up Server entities through the Hibernate session, treating a ghostedDate of 0
 * as a live server. Deletion stamps the ghosted date instead of removing the row, so both lookup
 * queries leave deleted servers out. Security resources for the "ds_server" table come from the
 * ghostable retrievers.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;

public class ServerFactory
        extends DatabaseFactory implements SecurableFactory {

    public Server createServer(ServerId serverId, URI uri) {
        Server server = new Server(serverId, uri);
        // The Server constructor has already checked the URI and set the id and created date
        // before the session saves it.
        getSession().save(server);
        return server;
    }

    public Server getServerForServerId(ServerId serverId) {
        Query q = getSession().createQuery(
                "from Server where serverId=:serverId and ghostedDate = :ghostedDate");
        q.setParameter("serverId", serverId);
        q.setParameter("ghostedDate", Long.valueOf(0L));
        // Returns null when no live server has this id, and throws if more than one live row
        // matches.
        return (Server) q.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public List<Server> getServers() {
        Query q = getSession().createQuery(
                "from Server where ghostedDate = :ghostedDate");
        q.setParameter("ghostedDate", Long.valueOf(0L));
        return q.list();
    }

    public void deleteServer(Server server) {
        // No session call is made, so the change is written when the session flushes the managed
        // entity; after that, neither query returns this server.
        server.setGhostedDate(System.currentTimeMillis());
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        return new GhostableDBMappedSecurityResourceRetriever("ds_server").retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
        String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_server").
            retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}
