/*
 * Builds the Netty handler lists for the agent HTTP API, one create method per endpoint. Each
 * chain pairs a request-size or read-time guard with an API handler built from the services given
 * to the constructor, plus the command UUID or AgentId taken from the request. Every call creates
 * new handler objects, so a returned list can be installed on one channel without sharing handler
 * state with others. Most chains start with an HttpObjectAggregator, so their handler gets one
 * full request no larger than the given limit. The log-upload chain instead uses a read timeout
 * and no aggregator.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandManager;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.CryptStringUtilWrapper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.TimeOuts;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.TeamFactory;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ApiHandlerChainFactory {
    /**
     * Byte units for aggregator limits: K is 1,024 bytes, and M is K * K = 1,048,576 bytes, so 4 *
     * M is 4,194,304 bytes.
     */
    private static final int K = 1024;
    private static final int M = K * K;
    
    private final AgentCommandFactory agentCommandFactory;
    private final DBOperator dbOperator;
    private final IOOperator ioOperator;
    private final AutomationPluginFactory automationPluginFactory;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final AgentCommandManager agentCommandManager;
    private final AgentFactory agentFactory;
    private final TeamFactory teamFactory;
    private final ResourceTypeFactory resourceTypeFactory;
    private final ResourceRoleFactory resourceRoleFactory;
    private final SecurityConfiguration securityConfig;
    private final AgentLogFileService agentLogFileService;
    /**
     * Every chain built here passes this serializer to its API handler.
     */
    private final ProtocolSerializer serializer;
    
    public ApiHandlerChainFactory(AgentCommandFactory agentCommandFactory,
            DBOperator dbOperator,
            IOOperator ioOperator,
            AutomationPluginFactory automationPluginFactory,
            AgentCommandManager agentCommandManager,
            DeployRuntimeFactory deployRuntimeFactory,
            AgentFactory agentFactory,
            TeamFactory teamFactory,
            ResourceTypeFactory resourceTypeFactory,
            ResourceRoleFactory resourceRoleFactory,
            SecurityConfiguration securityConfig,
            AgentLogFileService agentLogFileService,
            ProtocolSerializer serializer) {
        // Only nine arguments are checked for null; teamFactory, resourceTypeFactory,
        // resourceRoleFactory and securityConfig are stored as given and are read only by the
        // agent-properties chain.
        Objects.requireNonNull(agentCommandFactory);
        Objects.requireNonNull(dbOperator);
        Objects.requireNonNull(ioOperator);
        Objects.requireNonNull(automationPluginFactory);
        Objects.requireNonNull(agentCommandManager);
        Objects.requireNonNull(deployRuntimeFactory);
        Objects.requireNonNull(agentFactory);
        Objects.requireNonNull(agentLogFileService);
        Objects.requireNonNull(serializer);
        
        this.agentCommandFactory = agentCommandFactory;
        this.dbOperator = dbOperator;
        this.ioOperator = ioOperator;
        this.automationPluginFactory = automationPluginFactory;
        this.agentCommandManager = agentCommandManager;
        this.deployRuntimeFactory = deployRuntimeFactory;
        this.agentFactory = agentFactory;
        this.teamFactory = teamFactory;
        this.resourceTypeFactory = resourceTypeFactory;
        this.resourceRoleFactory = resourceRoleFactory;
        this.securityConfig = securityConfig;
        this.agentLogFileService = agentLogFileService;
        this.serializer = serializer;
    }
    
    /**
     * Aggregator caps the request body at 4 * K = 4,096 bytes; the handler then answers for the
     * agent named by agentId.
     */
    public List<ChannelHandler> createGetCommandsHandlerChain(final AgentId agentId) {
        return Arrays.asList(
                new HttpObjectAggregator(4 * K),
                new GetCommandsApiHandler(agentCommandFactory, dbOperator, serializer, agentId) );
    }
    
    /**
     * Same 4,096-byte cap as the agent command list, keyed here by a single command UUID.
     */
    public List<ChannelHandler> createGetCommandHandlerChain(final UUID commandId) {
        return Arrays.asList(
                new HttpObjectAggregator(4 * K),
                new GetCommandApiHandler(agentCommandFactory, dbOperator, serializer, commandId) );
    }
    
    /**
     * Only chain that hands the handler the AgentCommandManager along with the command factory and
     * database operator.
     */
    public List<ChannelHandler> createSetCommandStateHandlerChain(final UUID commandId) {
        return Arrays.asList(
                new HttpObjectAggregator(4 * K),
                new SetCommandStateApiHandler(agentCommandFactory, dbOperator, agentCommandManager, serializer, commandId) );
    }
    
    /**
     * Also capped at 4,096 bytes; it uses the same services as the get-command chain.
     */
    public List<ChannelHandler> createSetLogStreamingModeHandlerChain(final UUID commandId) {
        return Arrays.asList(
                new HttpObjectAggregator(4 * K),
                new SetLogStreamingModeApiHandler(agentCommandFactory, dbOperator, serializer, commandId) );
    }
    
    /**
     * Allows 64 * K = 65,536 bytes, sixteen times the command-chain cap; a new UserLookupWrapper
     * is made for each chain.
     */
    public List<ChannelHandler> createSetAgentPropertiesHandlerChain(final AgentId agentId) {
        return Arrays.asList(
                new HttpObjectAggregator(64 * K),
                new SetAgentPropertiesApiHandler(dbOperator, agentFactory, teamFactory, resourceTypeFactory,
                        resourceRoleFactory, securityConfig, new UserLookupWrapper(), serializer, agentId) );
    }
    
    /**
     * Capped at 8 * K = 8,192 bytes, with its own new UserLookupWrapper.
     */
    public List<ChannelHandler> createSetCommTestResultHandlerChain(final AgentId agentId) {
        return Arrays.asList(
                new HttpObjectAggregator(8 * K),
                new SetCommTestResultApiHandler(dbOperator, agentFactory, new UserLookupWrapper(), serializer, agentId) );
    }
    
    /**
     * Largest aggregator limit, 4 * M = 4,194,304 bytes, so a whole outcome request up to that
     * size is held in memory before the handler runs; a new CryptStringUtilWrapper is made per
     * chain.
     */
    public List<ChannelHandler> createSetCommandOutcomeHandlerChain(final UUID commandId) {
        return Arrays.asList(
                new HttpObjectAggregator(4 * M),
                new SetCommandOutcomeApiHandler(agentCommandFactory, dbOperator, deployRuntimeFactory, 
                        automationPluginFactory, serializer, commandId, new CryptStringUtilWrapper()) );
    }
    
    /**
     * No aggregator, so the log handler receives the request in pieces as they arrive instead of
     * as one buffered body; the ReadTimeoutHandler raises a timeout and closes the channel when no
     * data is read for TimeOuts.LOG_UPLOAD_READ milliseconds.
     */
    public List<ChannelHandler> createSetCommandLogHandlerChain(final UUID commandId) {
        return Arrays.asList(
                new ReadTimeoutHandler(TimeOuts.LOG_UPLOAD_READ, TimeUnit.MILLISECONDS),
                new SetCommandLogApiHandler(
                        agentCommandFactory, dbOperator, ioOperator, serializer, agentLogFileService, commandId));
    }
}
