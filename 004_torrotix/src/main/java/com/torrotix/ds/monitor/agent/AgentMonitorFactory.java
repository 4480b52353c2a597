package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/*******************************************************************************
 * Monitor Factory that runs the agent count queries for the monitor.
 * Integrates with the Factory DatabaseFactory which provides the Session.
 * All counts only include agents that are not ghosted.
 * 
 * #getTotalAgentCount() -  Get the total # of agents for UCD
 * #getConnectingAgentCount() - Get the  # of agent connecting to the server
 
 * #getOnlineAgentCount() - Get the count of Agent online and available
 * #getUpgradeRecommendAgentCount() - Get the count of Agent for which an upgrade is recommended
 * #getUpgradeRequiredAgentCount() - Get the count of Agent that require upgrade (mandatory)
 * #getErrorAgentCount() - Get the count of Agent in error status
 * #getOfflineAgentCount() - Get the count of Agent that are offline
 * #getInstallableAgentCount() - Get the count of Agents that are "installable"
 * #getLicensedAgentCount() - Get the # of licensed Agents
 * #getUnlicensedAgentCount() - Get the count of Agents that are unlicensed
 * #getActiveAgentCount - Get the count of active Agents
 * #getInactiveAgentCount - Get the count of inactive Agents
 * #getPreFIPSAgentCount - Get the count of 4.X, 5.X, 6.0.0.X or 6.0.1.0.4X Agents in the server
 
 * 
 *******************************************************************************/
public class AgentMonitorFactory extends DatabaseFactory {
    /**
     * ghostedDate = 0 marks an agent as not ghosted; every count in this class keeps that filter.
     * count(*) always yields one row, so uniqueResult is not null here; it is read as Number
     * rather than a specific boxed type.
     */
    public long getTotalAgentCount() {
        final String queryString = "select count(*) from Agent " +
                "where ghostedDate = 0";
        Query query = getSession().createQuery(queryString);
        // MANUAL flush keeps Hibernate from flushing pending session changes before this read-only
        // count; unflushed changes in the session are therefore not counted.
        query.setFlushMode(FlushMode.MANUAL);
        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }
    
    private long getAgentWithStatus(Agent.AgentStatus status) {
        final String queryString = "select count(*) from Agent " +
                "where ghostedDate = 0 " +
                "and status = :status";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        query.setParameter("status", status);
        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }
    
    /**
     * Matches active = :active exactly, so rows with a null active value fall in neither the
     * active nor the inactive count.
     */
    private long getAgentsByActive(boolean active) {
        final String queryString = "select count(*) from Agent " +
                "where ghostedDate = 0 " +
                "and active = :active";
        Query query = getSession().createQuery(queryString);
        query.setFlushMode(FlushMode.MANUAL);
        query.setParameter("active", active);
        Number result = (Number) query.uniqueResult();
        return result.longValue();
    }
    
    public long getActiveAgentCount() {
        return getAgentsByActive(true);
    }
    
    public long getInactiveAgentCount() {
        return getAgentsByActive(false);
    }
       
    public long getConnectingAgentCount() {
        return getAgentWithStatus(Agent.AgentStatus.CONNECTING);
    }
    
    public long getOnlineAgentCount() {
        return getAgentWithStatus(Agent.AgentStatus.ONLINE);
    }
    
    public long getUpgradeRecommendAgentCount() {
        return getAgentWithStatus(Agent.AgentStatus.UPGRADE_RECOMMND);
    }
    
    public long getUpgradeRequiredAgentCount() {
        return getAgentWithStatus(Agent.AgentStatus.UPGRADE_REQUIRED);
    }
    
    public long getErrorAgentCount() {
        return getAgentWithStatus(Agent.AgentStatus.ERROR);
    }
    
    public long getOfflineAgentCount() {
        return getAgentWithStatus(Agent.AgentStatus.OFFLINE);
    }
    
    public long getInstallableAgentCount() {
        return getAgentWithStatus(Agent.AgentStatus.INSTALLABLE);
    }
    
    /**
     * Restrictions.ne compiles to <>, which is never true for a null licenseType; such agents
     * appear in neither the licensed count nor the unlicensed one.
     */
    public long getLicensedAgentCount() {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // excluding unlicensed agent
        criteria.add(Restrictions.and(
                Restrictions.ne("licenseType", UCDLicenseType.PROVISIONED),
                Restrictions.ne("licenseType", UCDLicenseType.NONE)));
        criteria.setProjection(Projections.rowCount());
        criteria.setFlushMode(FlushMode.MANUAL);
        Number result = (Number) criteria.uniqueResult();
        return result.longValue();
    }

    /**
     * Complement of getLicensedAgentCount for non-null license types: PROVISIONED or NONE counts
     * as unlicensed.
     */
    public long getUnlicensedAgentCount() {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // only unlicensed agents
        criteria.add(Restrictions.or(
                Restrictions.eq("licenseType", UCDLicenseType.PROVISIONED),
                Restrictions.eq("licenseType", UCDLicenseType.NONE)));
        
        criteria.setProjection(Projections.rowCount());
        criteria.setFlushMode(FlushMode.MANUAL);
        Number result = (Number) criteria.uniqueResult();
        return result.longValue();
    }
    
    /**
     * LIKE patterns are anchored at the start: 4.% matches 4.0.1 but not 14.0, and 6.0.1.0.4%
     * matches 6.0.1.0.4 and 6.0.1.0.45 but not 6.0.1.1.
     */
    public long getPreFIPSAgentCount() {
        Criteria criteria = getSession().createCriteria(Agent.class);
        Criterion v4 = Restrictions.like("agentVersion", "4.%");
        Criterion v5 = Restrictions.like("agentVersion", "5.%");
        Criterion v6_0 = Restrictions.like("agentVersion", "6.0.0.%");
        Criterion v6_0_1 = Restrictions.like("agentVersion", "6.0.1.0.4%");
        criteria.add(Restrictions.disjunction()
                .add(v4).add(v5).add(v6_0).add(v6_0_1));
        // Criteria ANDs each added criterion, so this ghosted filter applies to the whole version
        // disjunction.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        criteria.setProjection(Projections.rowCount());
        criteria.setFlushMode(FlushMode.MANUAL);
        Number result = (Number) criteria.uniqueResult();
        return result.longValue();
    }
}
