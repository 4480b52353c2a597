/*
 * Data-access factory for Relay entities on the inherited Hibernate session, also serving the
 * security layer's resource lookups for the ds_agent_relay table. Relays are found by UUID primary
 * key or by endpoint id, listed, filtered for tables, created with a team-less security resource,
 * and deleted after a permission check. Lookups return null rather than throwing when nothing
 * matches.
 */
package com.torrotix.ds.subsys.deploy.relay;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.web.rest.security.DBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.DBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;

public class RelayFactory
        extends DatabaseFactory
        implements SecurableFactory {

    private static final Logger log = Logger.getLogger(RelayFactory.class);

    public Relay getRelay(UUID relayId) {
        Relay relay;

        try {
            // A missing relay surfaces from getEntityForId as IllegalArgumentException and is
            // turned into a null result here.
            relay = (Relay) getEntityForId(Relay.class, relayId, "relay");
        }
        catch (IllegalArgumentException e) {
            // The failure is logged only when debug logging is on.
            if (log.isDebugEnabled()) {
                log.error("Could not find relay " + relayId.toString(), e);
            }
            relay = null;
        }

        return relay;
    }

    public Relay getRelay(String relayId) {
        Query q = getSession().createQuery("from Relay r where r.endpointId = :endpointId");
        q.setString("endpointId", relayId);

        if (!isDerbyDatabase()) {
            // Takes an upgrade row lock on the matching relay for the rest of the transaction,
            // except on Derby, where the query runs unlocked.
            q.setLockOptions(LockOptions.UPGRADE);
        }

        // Returns null when no relay has the endpoint id; Hibernate throws if more than one row
        // matches.
        Relay relay = (Relay) q.uniqueResult();

        if (relay != null) {
            // A found relay must pass a read check before it is returned.
            relay.assertRead();
        }

        return relay;
    }

    public List<Relay> getRelayList() {
        Criteria criteria = generateCriteria(Relay.class);
        return criteria.list();
    }

    public DeployTableFilter<Relay> getRelayList(HttpServletRequest request, UriInfo uriInfo) {
        DeployTableFilter<Relay> filter = new DeployTableFilter<Relay>(uriInfo, request,
                Relay.class);
        return filter;
    }

    public Relay createRelay(String endpointId, String name, String version,
            Relay.RelayStatus status, String hostname, String relayHostname, int jmsPort) {

        // Creates the security resource first, with no teams, because the Relay constructor needs
        // it.
        SecurityResource secResource = createResourceForSecuredWithoutTeams(Relay.class, name);
        Relay relay = new Relay(secResource, endpointId, name, version, status, hostname,
                relayHostname, jmsPort);

        getSession().save(relay);
        return relay;
    }

    public void deleteRelay(UUID relayId) {
        Relay relay = this.getRelay(relayId);
        if (relay != null) {
            this.deleteRelay(relay);
        }
    }

    public void deleteRelay(Relay relay) {
        // Checks the "Delete" action on the relay before the session removes it.
        relay.assertAction("Delete");
        this.getSession().delete(relay);
    }

    public boolean relayNameExists(String name) {
        return entityExistsWithName(Relay.class, name);
    }

    public boolean relayEndpointIdExists(String endpointId) {
        return entityExistsWithEndpointId(Relay.class, endpointId);
    }

    boolean relayExists(UUID id) {
        // Goes through getRelay(UUID), so a missing relay counts as false instead of throwing.
        Relay relay = getRelay(id);
        return (relay != null);
    }


    /**
     * Derby is detected from the server's database.type property, ignoring case.
     */
    private boolean isDerbyDatabase() {
        return new DatabaseUtil().isUsingDerby();
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {
        // The table name must match Relay's @Table for the retriever to find relay resources.
        return new DBMappedSecurityResourceRetriever("ds_agent_relay")
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
            ResourceRoleParam role, String nameFilterString) {
        return new DBUnmappedSecurityResourceRetriever("ds_agent_relay")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

}
