package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.ArrayList;

/**
 * Answer to an agent's request for its commands: a JSON array of state summaries.
 */
public class AgentCommandStateSummaryListMessage extends ArrayList<AgentCommandStateSummary> {
    private static final long serialVersionUID = 1L;
}
