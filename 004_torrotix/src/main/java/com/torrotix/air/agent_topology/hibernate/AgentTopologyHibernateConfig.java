/*
 * Adds the four topology entity classes to a Hibernate Configuration; it has to run before a
 * session factory is built from that configuration, or the entities stay unmapped.
 */
package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.agent_topology.domain.Relay2Agent;
import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.agent_topology.domain.Server2Relay;
import com.torrotix.air.agent_topology.domain.Server2Server;

import org.hibernate.cfg.Configuration;

/**
 * Registers the agent topology entities.
 */
public class AgentTopologyHibernateConfig {

    /**
     * The added classes' annotations name RelayIdType and AgentIdType by class name, so Hibernate
     * loads those types from here too.
     */
    public void configure(Configuration hibernateConfig) {
        hibernateConfig.addAnnotatedClass(Server2Agent.class);
        hibernateConfig.addAnnotatedClass(Server2Relay.class);
        hibernateConfig.addAnnotatedClass(Server2Server.class);
        hibernateConfig.addAnnotatedClass(Relay2Agent.class);
    }
}
