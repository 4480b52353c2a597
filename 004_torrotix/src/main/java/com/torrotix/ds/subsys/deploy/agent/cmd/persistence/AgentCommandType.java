/*
 * Kinds of command, stored by constant name in the command_type column.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

public enum AgentCommandType {
    AUTOMATION,
    SOURCE_CONFIG,
    APPLY_CONFIG,
    AUTO_DISCOVER,
    COMPARE_CONFIG,
    WINRS;
}
