/*
 * Hibernate-backed lookups and writes for automation plugins, their commands and plugin task
 * requests, built on the generic PluginFactory and its session. Plugin and command queries pick
 * the highest pluginVersion, mostly only among plugins whose ghostedDate is 0, and cap results at
 * one row where a single answer is wanted so uniqueResult sees at most one row. Task requests are
 * created here and then fetched by dialogue id, their identifier, with or without a row lock, or
 * by activity trace id. They are removed per dialogue and polled by the ack-timeout and resend
 * scans, which skip acknowledged requests.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.PluginAckTimeoutRunnable;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class AutomationPluginFactory 
  extends PluginFactory<AutomationPlugin> {
    private static Logger log = Logger.getLogger(AutomationPluginFactory.class);
    
    /**
     * Delegates to FactoryLookup, so it returns the factory registered there rather than a
     * separate one.
     */
    @Deprecated
    public static AutomationPluginFactory getInstance() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    @Override
    public Class<AutomationPlugin> getPluginClass() {
        return AutomationPlugin.class;
    }
    
    /**
     * The new plugin is saved in the current session and written when the session flushes or the
     * transaction commits.
     */
    @Override
    public AutomationPlugin createPlugin(String id, Long version) {
        AutomationPlugin result = new AutomationPlugin(id, version);
        getSession().save(result);
        return result;
    }
    
    /**
     * 
     * @param id
     * @return The Automation Plugin Command with the given id or null if not found.
     */
    public Command getCommandForId(UUID id) {
        // session.get returns null when no command has this id.
        return (Command) getSession().get(Command.class, id);
    }
    
    /**
     * 
     * @return All of the most recent versions of the command plugins in the 
     *         system.
     */
    public List<Command> getLatestPluginCommands() {
        // The innermost subquery finds each pluginId's highest pluginVersion among rows with
        // ghostedDate 0, and the outer query returns every command of those versions; with
        // versions 1 and 2 at ghostedDate 0 and version 3 otherwise, version 2's commands come
        // back.
        Query query = 
            getSession().createQuery(
                    "SELECT c FROM Command c " + 
                    "WHERE c.automationPlugin.id IN " + 
                    "(SELECT p.id " + 
                    "FROM AutomationPlugin p " + 
                    "WHERE p.ghostedDate = 0 and p.pluginVersion = " +
                        "(SELECT MAX(p1.pluginVersion) " + 
                        "FROM AutomationPlugin p1 " + 
                        "WHERE p1.pluginId = p.pluginId and p1.ghostedDate = 0))");
        return query.list();
    }
    
    /**
     * 
     * @return All of the most recent versions of the command plugins in the 
     *         system that have auto discovery capability
     */
    public List<Command> getLatestPluginCommandsWithAutoDiscovery() {
        // Same latest-version selection as getLatestPluginCommands, with commands further limited
        // to type AUTO_DISCOVERY.
        Query query = 
            getSession()
                .createQuery("SELECT c FROM Command c " + 
                        "WHERE c.type = 'AUTO_DISCOVERY' and c.automationPlugin.id IN " + 
                        "(SELECT p.id " + 
                        "FROM AutomationPlugin p " + 
                        "WHERE p.ghostedDate = 0 AND p.pluginVersion = " +
                            "(SELECT MAX(p1.pluginVersion) " + 
                            "FROM AutomationPlugin p1 " + 
                            "WHERE p1.pluginId = p.pluginId AND p1.ghostedDate = 0))");
        return query.list();
    }

    /**
     * 
     * @param pluginName
     * @param commandName
     * @return Latest version of the plugin given the passed in plugin/command name.
     */
    public AutomationPlugin getLatestPluginByNameWithCommand(String pluginName, String commandName) {
        // The plugin name must match exactly while the command name is compared ignoring case; the
        // join drops versions lacking that command, so the newest version that has it is returned.
        Criteria criteria = generateCriteria(AutomationPlugin.class);
        criteria.add(Restrictions.eq("name", pluginName));

        Criteria commandCriteria = criteria.createCriteria("commands");
        commandCriteria.add(Restrictions.eq("name", commandName).ignoreCase());

        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.setMaxResults(1);
        return (AutomationPlugin) criteria.uniqueResult();
    }

    /**
     * 
     * @param pluginName
     * @return Latest version of the plugin given the passed in plugin name.
     */
    public AutomationPlugin getLatestPluginByName(String pluginName) {
        // No ghostedDate filter is applied, so the highest version is returned whatever its
        // ghostedDate.
        Criteria criteria = generateCriteria(AutomationPlugin.class);
        criteria.add(Restrictions.eq("name", pluginName));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);
        return (AutomationPlugin) criteria.uniqueResult();
    }

    /**
     * 
     * @param type
     * @return returns true if at least one Command of the given type is available - false otherwise
     */
    public boolean isCommandOfTypeAvailable(PluginCommandType type) {
        boolean result = false;
        
        // Any plugin version with ghostedDate 0 counts, not just the latest one; a single row
        // settles the answer.
        Criteria criteria = generateCriteria(Command.class);
        criteria.add(Restrictions.eq("type", type));

        criteria.createAlias("automationPlugin", "plugin");
        criteria.add(Restrictions.eq("plugin.ghostedDate", 0L));
        criteria.setMaxResults(1);
        
        if (criteria.uniqueResult() != null) {
            result = true;
        }
        
        return (result);
    }

    /**
     * Each call saves a new row; it does not reuse an existing request for the same workflow or
     * agent.
     */
    public PluginTaskRequest createPluginTaskRequest(Workflow workflow, ExecutionContext executionContext, Continuation successCont, Continuation failureCont, Agent agent) {
        PluginTaskRequest tr = 
            new PluginTaskRequest(workflow, executionContext, successCont, failureCont, agent);
        getSession().save(tr);
        return tr;
    }

    public PluginTaskRequest getRequestForDialogueId(UUID dialogueId) {
        return (PluginTaskRequest) 
            getSession().get(PluginTaskRequest.class, dialogueId);
    }

    /**
     * LockOptions.UPGRADE takes a pessimistic row lock held until the surrounding transaction
     * ends, so concurrent handlers of the same dialogue wait for each other.
     */
    public PluginTaskRequest getLockedRequestForDialogueId(UUID dialogueId) {
        return (PluginTaskRequest) 
            getSession().get(PluginTaskRequest.class, dialogueId, LockOptions.UPGRADE);
    }

    /**
     * With several requests on one trace id, an arbitrary one is returned, since no order is set;
     * null when none match.
     */
    public PluginTaskRequest getRequestForTraceId(UUID traceId) {
        Criteria crit = getSession().createCriteria(PluginTaskRequest.class);

        crit.add(Restrictions.eq("activityTraceId", traceId));

        crit.setMaxResults(1);

        return (PluginTaskRequest) crit.uniqueResult();
    }

    public void deletePluginRequestsForDialogue(UUID dialogueId) {
        // This bulk HQL delete goes straight to the database and does not update copies already
        // loaded in the session.
        Query query = getSession().createQuery("delete from PluginTaskRequest " + "where dialogueId = :dialogueId");
        query.setParameter("dialogueId", dialogueId);
        int rowsAffected = query.executeUpdate();
        // A warning is logged whenever the count is not exactly one, including zero.
        if (rowsAffected != 1) {
            log.warn("Tried to delete a plugin task request for dialogueId " + dialogueId + ", but didn't find one.");
        }
    }

    @SuppressWarnings("unchecked")
    public List<PluginTaskRequest> getExpiredRequests() {
        Criteria crit = getSession().createCriteria(PluginTaskRequest.class);
 
        // The cutoff is inclusive and in milliseconds: a request stamped at T is returned once now
        // reaches T + TIMEOUT_INTERVAL, while it stays unacknowledged.
        crit.add(Restrictions.le("requestTime", (System.currentTimeMillis() - PluginAckTimeoutRunnable.TIMEOUT_INTERVAL)));
        crit.add(Restrictions.eq("acked", false));
        
        return crit.list();
    }

    @SuppressWarnings("unchecked")
    public List<PluginTaskRequest> getRequestsNeedingResend(long time) {
        if (log.isTraceEnabled()) {
            log.trace("Searching for plugin task requests with last resend time < " + time);
        }
        Criteria crit = UDTxManagerLookup.get().getSession().createCriteria(PluginTaskRequest.class);

        // Only unacknowledged requests with a resendMessage and a lastResendTime at or before the
        // given time are returned, oldest resend first.
        crit.add(Restrictions.le("lastResendTime", time));
        crit.add(Restrictions.eq("acked", false));
        crit.add(Restrictions.isNotNull("resendMessage"));
        crit.addOrder(Order.asc("lastResendTime"));

        List<PluginTaskRequest> result = crit.list();

        if (log.isTraceEnabled()) {
            log.trace("Found " + result.size() + " plugin task requests to resend");
        }

        return result;
    }
}
