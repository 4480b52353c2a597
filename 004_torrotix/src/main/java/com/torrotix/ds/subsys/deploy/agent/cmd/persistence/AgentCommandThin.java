package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A lighter mapping of rt_command that leaves out the command data BLOB,
 * for when only the state/outcome columns are needed.
 */
@Entity
@Table(name = "rt_command")
public class AgentCommandThin extends AgentCommandBase {
}
