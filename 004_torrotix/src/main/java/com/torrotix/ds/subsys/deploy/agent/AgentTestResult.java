/*
 * Stores one agent's test result text in the ds_agent_test_result table, tied one-to-one to its
 * Agent and keyed by that agent's own id, so the two rows share a key.
 */
package com.torrotix.ds.subsys.deploy.agent;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ds_agent_test_result")
public class AgentTestResult implements Serializable {

	private static final long serialVersionUID = 2929326146204938855L;

	@Id
	@Column(name = "id")
	@Type(type="uuid-char")
	private UUID id;

	/**
	 * The mappedBy makes this the inverse side, so the link is stored through the Agent's
	 * testResult field.
	 */
	@OneToOne(mappedBy = "testResult")
	private Agent agent;

	@Column(name = "test_result")
	@Length(max = 2000)
    private String result;

    /**
     * Hibernate needs this no-argument constructor to build the entity when loading rows.
     */
    AgentTestResult() {
    }

    /**
     * The agent must already have an id, because it is copied here.
     */
    AgentTestResult(Agent agent) {
    	this.agent = agent;
    	// Grab ID from agent as we want each agent.testResult to be 1:1
    	this.id = agent.getId();
    }

    UUID getId() {
    	return id;
    }

    Agent getAgent() {
        return agent;
    }

    String getResult() {
        return result;
    }

    void setResult(String result) {
        this.result = result;
    }
}
