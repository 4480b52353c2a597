/*
 * Persistent pool of agents. It holds a name, an active flag, a description and a many-to-many
 * agent list, and it picks one member to run work. Membership changes go through addAgent and
 * removeAgent, which check permissions first, while getAgentList hands out only a read-only view.
 * Deletion is soft: a nonzero ghostedDate marks the pool as ghosted. Together with the unique key
 * on name and ghosted_date, this allows only one live pool per name, while ghosted pools keep
 * theirs. Equality and hashing rest on the UUID assigned at construction, and ordering rests on
 * the name.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Logical grouping of one or more {@link Agent}s used to route work.
 */
@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "ds_agent_pool",
        uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "ghosted_date" }) }
)
public class AgentPool extends SecuredAbstractEntity<UUID> implements Comparable<AgentPool> {
    private static final long serialVersionUID = 2349857943851L;

    // The UUID is made when the object is built, not when it is saved, so equals and hashCode
    // already work on a pool that has never been saved.
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private Boolean active = true;

    @NotNull
    // Zero while the pool is not ghosted.
    @Column(name = "ghosted_date")
    private long ghostedDate = 0L;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    // Session operations on the pool, other than delete, cascade to its member agents. The list is
    // loaded sorted by agent name.
    @ManyToMany
    @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH,
            CascadeType.REPLICATE, CascadeType.LOCK, CascadeType.EVICT })
    @JoinTable(name = "ds_agent_to_pool",
            joinColumns = @JoinColumn(name = "pool_id"),
            inverseJoinColumns = @JoinColumn(name = "agent_id")
    )
    @OrderBy("name")
    private List<Agent> agents = new ArrayList<Agent>();

    /**
     * CTOR.
     */
    private AgentPool() {
    }

    /**
     * CTOR.
     */
    public AgentPool(String name, SecurityResource resource) {
        super(resource);

        // The name is checked before it is stored, and the same check runs again in setName.
        Validate.validateSafePathName(name);
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // Assigning an equal name does nothing, so it triggers neither the permission check nor
        // the rename of the security resource.
        if (!ObjectUtil.isEqual(this.name, name)) {
            assertFieldChange(this.name, name, "Edit Basic Settings");

            Validate.validateSafePathName(name);

            this.name = name;

            // The security resource is renamed as well, so it keeps the same name as the pool.
            getSecurityResource().setName(name);
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean newValue) {
        this.active = newValue;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        assertFieldChange(this.description, description, "Edit Basic Settings");

        this.description = description;
    }

    /**
     * @return the agents
     */
    public List<Agent> getAgentList() {
        // Callers get a read-only view that still reflects later adds and removes, so any change
        // must go through the methods below.
        return Collections.unmodifiableList(this.agents);
    }

    public Agent.AgentStatus getStatus() {
        // The result is OFFLINE unless at least one member is online; the agents' active flag is
        // not consulted, and an empty pool reports OFFLINE.
        Agent.AgentStatus result = Agent.AgentStatus.OFFLINE;
        for (Agent agent : getAgentList()) {
            if (agent.isOnline()) {
                result = Agent.AgentStatus.ONLINE;
                break;
            }
        }
        return result;
    }

    public void addAgent(Agent agent) {
        assertAction("Manage Pool Members");        // User must be able to MANAGE in this pool (to add one)
        agent.assertAction("Add to Agent Pool");    // User must be able to ADD_TO_POOL the agent (to add it)

        // Adding an agent that is already present does nothing, so the list holds each agent once;
        // membership is tested with Agent.equals.
        if (!this.agents.contains(agent)) {
            this.agents.add(agent);
        }
    }

    public void removeAgent(Agent agent) {
        assertAction("Manage Pool Members");

        // Removing an agent that is not a member leaves the list unchanged, and only the
        // pool-level permission is checked here, not one on the agent.
        this.agents.remove(agent);
    }

    public void clearAgents() {
        // Empties the membership directly, without the assertAction checks that addAgent and
        // removeAgent make.
        this.agents.clear();
    }

    public boolean isGhosted() {
        return this.ghostedDate != 0;
    }

    public void setGhostedDate(long ghostedDate) {
        // Ghosting is one-way: once the date is nonzero, any further call throws, while calls made
        // while it is still zero, including a call with zero, are accepted.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }

        this.ghostedDate = ghostedDate;
    }

    public Agent resolveAgent() {
        Agent result = null;

        // An empty pool yields null.
        if (this.agents.size() > 0) {
            // Prefer a random online, active agent; otherwise pick any agent at random.
            List<Agent> validPoolMembers = new ArrayList<Agent>();

            for (Agent agent : this.agents) {
                if (agent.isOnline() && agent.isActive()) {
                    validPoolMembers.add(agent);
                }
            }

            // Example: if only one of three members is online and active, that one is always
            // chosen; if none qualifies, each of the three, offline ones included, has a
            // one-in-three chance.
            if (validPoolMembers.size() > 0) {
                int index = new Random().nextInt(validPoolMembers.size());
                result = validPoolMembers.get(index);
            } else {
                int index = new Random().nextInt(this.agents.size());
                result = this.agents.get(index);
            }
        }

        return result;
    }

    public Agent resolveAgent(String id) {
        Agent result = null;

        // A null or empty id falls back to the random choice above.
        if ((null == id) || (id.isEmpty())) {
            result = resolveAgent();
        } else {
            // A malformed id makes UUID.fromString throw IllegalArgumentException; a well-formed
            // id of an agent outside this pool gives null.
            UUID agentId = UUID.fromString(id);

            for (Agent agent : this.agents) {
                if (agent.getId().equals(agentId)) {
                    result = agent;
                    break;
                }
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof AgentPool) {
            AgentPool other = (AgentPool) obj;
            // Only the id is compared, so two instances of the same row are equal even when their
            // other fields differ.
            result = other.getId().equals(getId());
        }

        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 0x0001;

        hash = hash * 31 + getClass().hashCode();
        // The class hash is mixed in ahead of the id, giving (31 + classHash) * 31 + idHash, with
        // int overflow wrapping around.
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(AgentPool object) {
        int result = 0;

        if (object != null) {
            // The comparison is case-sensitive on name, so "Beta" sorts before "alpha" here, while
            // the factory's queries order without case and put "alpha" first; a null argument
            // compares as equal.
            result = this.name.compareTo(object.getName());
        }

        return result;
    }
}
