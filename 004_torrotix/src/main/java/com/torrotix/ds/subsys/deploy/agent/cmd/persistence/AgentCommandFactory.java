/*
 * Loads, saves and deletes command rows through the session the transaction wrapper supplies on
 * each call; no method here opens or commits a transaction. getCommand decrypts the blob into
 * fields through the shared crypto wrapper, while the thin reads do not load the blob.
 * getMissedCommands lists NEW or CANCELING rows as tuples.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.ds.persistence.database.UDTxManagerWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Query;
import org.hibernate.Session;

public class AgentCommandFactory {

    private final UDTxManagerWrapper txman;
    private final CryptStringUtilWrapper crypto;


    /**
     * Both collaborators are required, so a null one fails at construction instead of at first
     * use.
     */
    public AgentCommandFactory(UDTxManagerWrapper txman,
            CryptStringUtilWrapper crypto) {
        super();

        if (txman == null) {
            throw new NullPointerException();
        }
        if (crypto == null) {
            throw new NullPointerException();
        }

        this.txman = txman;
        this.crypto = crypto;
    }


    /**
     * Saves the entity as it stands, so transferFieldsToJSON has to run after the last setter or
     * the blob is stored as null.
     */
    public void saveCommand(AgentCommand command) {
        Session session = getSession();
        session.save(command);
    }
    
    
    /**
     * Matches on both agent and id, so a command that belongs to another agent yields null, as
     * does no match at all.
     */
    public AgentCommand getCommand(AgentId agentId, UUID commandId) {
        Query q = getSession().createQuery(""
            + "from AgentCommand where "
          + "  agentId = :agentId "
          + "  and id = :commandId");
        q.setParameter("agentId", agentId);
        q.setParameter("commandId", commandId);
        AgentCommand cmd = (AgentCommand) q.uniqueResult();
        if (cmd != null) {
            cmd.transferJSONToFields(this.crypto);
        }
        return cmd;
    }
    
    
    /**
     * Loads by id alone and does not call transferJSONToFields, so the transient fields stay unset
     * until the caller decodes them.
     */
    public AgentCommand getCommandWithoutEndpointCheck(UUID commandId) {
        return (AgentCommand) getSession().get(AgentCommand.class, commandId);
    }
    
    
    public AgentCommandThin getThinCommand(AgentId agentId, UUID commandId) {
        Session session = getSession();
        Query q = session.createQuery(""
            + "from AgentCommandThin where "
            + "  agentId = :agentId "
            + "  and id = :commandId");
        q.setParameter("agentId", agentId);
        q.setParameter("commandId", commandId);
        return (AgentCommandThin) q.uniqueResult();
    }
    
    
    public AgentCommandThin getThinCommandWithoutEndpointCheck(UUID commandId) {
        return (AgentCommandThin) getSession().get(AgentCommandThin.class, commandId);
    }
    
    
    public void deleteCommand(AgentCommandBase command) {
        Session session = getSession();
        session.delete(command);
    }
    
    
    /**
     * The query is read-only, so Hibernate does not check these entities for changes; the results
     * are copied into a new ArrayList.
     */
    public List<AgentCommandThin> getReadOnlyThinCommands(AgentId agentId) {
        Session session = getSession();
        Query q = session.createQuery(""
            + "from AgentCommandThin where agentId = :agentId");
        q.setReadOnly(true);
        q.setParameter("agentId", agentId);
        return new ArrayList<AgentCommandThin>(q.list());
    }
    
    
    /**
     * The unchecked warning is suppressed because the constructor projection comes back as a raw
     * list.
     */
    @SuppressWarnings("unchecked")
    public List<MissedAgentCommandTuple> getMissedCommands() {
        Session session = getSession();
        // Builds one tuple per row from four columns without loading full entities.
        Query q = session.createQuery(""
            + "select new "
            + "com.torrotix.ds.subsys.deploy.agent.cmd.persistence.MissedAgentCommandTuple("
            + "   c.id,"
            + "   c.state,"
            + "   c.stateVersion,"
            + "   c.agentId) "
            + "from "
            + "  AgentCommandThin c "
            + "where "
            + "  c.state = :NEW "
            + "  or c.state = :CANCELING");
        q.setReadOnly(true);
        q.setParameter("NEW", CommandState.NEW);
        q.setParameter("CANCELING", CommandState.CANCELING);
        return q.list();
    }


    private Session getSession() {
        return this.txman.getSession();
    }
}
