/*
 * Sends control requests to agents and tracks their online and offline status. The requests are
 * shutdown, restart, upgrade, metadata with license, and connectivity test. For most requests the
 * path depends on the agent: when the web agent communication feature is on and the agent is in
 * web mode, a message goes through AgentMessageService by agent id; otherwise AgentControlClient
 * is used on the agent's JMS URI. The metadata request always goes through AgentControlClient.
 * runConnectivityTest clears the stored test result, sends the request, and polls the database
 * each second until a result appears or ten seconds pass. It then turns the stored result into a
 * readable report.
 */
package com.torrotix.ds.subsys.deploy.agent.management;

import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlClient;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.GetAgentMetadataListener;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class AgentControlManager {
    
    private static final Logger log = Logger.getLogger(AgentControlManager.class);

    /**
     * Created eagerly at class load. The constructor is package-private, so code in this package
     * can still make other instances.
     */
    private static AgentControlManager instance = new AgentControlManager();
    
    // the path of the test file required by the connectivity test
    public static final String connTestFileLoc = "/connTest.txt";

    // how long should we wait for the connectivity test results before timing the request out
    private static final long CONN_TEST_TIMEOUT = 10000; // ms
    
    // how frequently should we poll for the connectivity test result being stored on the agent
    private static final long CONN_TEST_POLL_INTERVAL = 1000; // ms
    
    
    /**
     * Fetched once when the instance is built, and so during class initialization for the shared
     * instance.
     */
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    
    public static AgentControlManager getInstance() {
        return instance;
    }

    AgentControlManager() {
    }
    
    /**
     * Sends a shutdown signal to the specified agent.
     * @param agent the agent to shutdown
     * @throws Exception if there is any problem sending the shutdown event
     */
    public void sendShutdownSignal(Agent agent) throws Exception {
        // Both conditions must hold, the global feature flag and the agent's own web mode. If
        // either is false, the JMS client path is used.
        if (com.torrotix.ds.Features.isWebAgentCommEnabled() && 
                agent.isCommWebMode()) {
            getAgentMessageService().send(agent.getAgentId(), new AgentShutdownMessage());
        }
        else {
            AgentControlClient client = ServiceRegistry.getInstance().getInstance(AgentControlClient.class);
            client.sendShutdown(agent.getJMSURI());
        }
    }

    /**
     * Sends a restart signal to the specified agent.
     * @param agent the agent to restart
     * @throws Exception if there is any problem sending the restart event
     */
    public void sendRestartSignal(Agent agent) throws Exception {
        if (com.torrotix.ds.Features.isWebAgentCommEnabled() && 
                agent.isCommWebMode()) {
            getAgentMessageService().send(agent.getAgentId(), new AgentRestartMessage());
        }
        else {                                                                           
            AgentControlClient client = ServiceRegistry.getInstance().getInstance(AgentControlClient.class);
            client.sendRestart(agent.getJMSURI());
        }
    }

    /**
     * Sends an upgrade signal to the specified agent.
     * @param agent the agent to upgrade
     */
    public void sendUpgradeSignal(Agent agent) {
        // The jar URL is read before the branch, so both paths send the same URL.
        String jarUrl = UpgradeHelper.getInstance().getJarUrl();
        if (com.torrotix.ds.Features.isWebAgentCommEnabled() && 
                agent.isCommWebMode()) {
            AgentUpgradeMessage msg = new AgentUpgradeMessage();
            msg.setUpgradeJarUrl(jarUrl);
            getAgentMessageService().send(agent.getAgentId(), msg);            
        }
        
        else {
            final URI agentURI = agent.getJMSURI();
            try {
                AgentControlClient client = ServiceRegistry.getInstance().getInstance(AgentControlClient.class);
                client.sendUpgrade(agentURI, jarUrl);
            }
            catch (Exception e) {
                log.error("Failed to send upgrade event to agent at " + agentURI, e);
            }
        }
    }
    
    /** 
     * Sends a request to the agent to fetch its metadata and get a copy of the latest license
     * @param agent the agent
     * @param serverWebUrl the web URL of the server
     * @param licenseType the license type whose license information is sent to the agent
     */
    public void getAgentMetadata(Agent agent, final String serverWebUrl, final UCDLicenseType licenseType) {
        // The client, URI and properties hash are captured now while the agent is at hand, because
        // the Runnable runs later and uses only these final copies.
        final AgentControlClient client = ServiceRegistry.getInstance().getInstance(AgentControlClient.class);
        final URI agentURI = agent.getJMSURI();
        final Integer lastPropertiesHash = agent.getLastPropertiesHash();
        // The request is queued to run after the current transaction commits, not sent on the
        // calling thread now.
        UDTxManagerLookup.get().queuePostCommitWork(new Runnable() {
            @Override
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("Sending request for metadata and license update of agent at " + agentURI);
                }
                String licenseFilename = null;
                String licenseText = null;
                /*
                 * Set the offering-specific license information
                 */
                if (licenseType == UCDLicenseType.SERVER_AUTHORIZED) {
                    licenseFilename = "IBM_TorroTix_Deploy_Managed_Virtual_Server-6.1.0.swtag";
                    
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n" + 
                            "    <ProductName>IBM TorroTix Deploy Managed Virtual Server</ProductName>\n" + 
                            "    <ProductVersion>6.1.0</ProductVersion>\n" + 
                            "    <SWGFMIDX>HIUDMV610</SWGFMIDX>\n" + 
                            "    <OCCode>SS4GSP</OCCode>\n" + 
                            "    <ProductReleaseID>cb0605df46d04309967cadb13a597a3a</ProductReleaseID>\n" + 
                            "</Product>\n";                    
                }
                else if (licenseType == UCDLicenseType.ZOS_AUTHORIZED) {
                    licenseFilename = "IBM_TorroTix_Deploy_Managed_Virtual_Server__z_OS_-6.1.0.swtag";
                    
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n" + 
                            "    <ProductName>IBM TorroTix Deploy Managed Virtual Server (z/OS)</ProductName>\n" + 
                            "    <ProductVersion>6.1.0</ProductVersion>\n" + 
                            "    <SWGFMIDX>HIUDMS610</SWGFMIDX>\n" + 
                            "    <OCCode>SS4GSP</OCCode>\n" + 
                            "    <ProductReleaseID>51f89a0236e148e08586090455e021f8</ProductReleaseID>\n" + 
                            "</Product>\n";
                }
                else if (licenseType == UCDLicenseType.SERVER_FLOATING) {
                    licenseFilename = "IBM_TorroTix_Deploy_Agent-6.1.0.swtag";
                    
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n" + 
                            "    <ProductName>IBM TorroTix Deploy Agent</ProductName>\n" + 
                            "    <ProductVersion>6.1.0</ProductVersion>\n" + 
                            "    <SWGFMIDX>HIUDAG610</SWGFMIDX>\n" + 
                            "    <OCCode>SS4GSP</OCCode>\n" + 
                            "    <ProductReleaseID>e55d8ac818474a669a9622007c3013a9</ProductReleaseID>\n" + 
                            "</Product>\n";
                }
                else if (licenseType == UCDLicenseType.ZOS_FLOATING) {
                    licenseFilename = "IBM_Torrotix_Deploy_z_OS_Agent-6.1.0.swtag";
                    
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n" + 
                            "    <ProductName>IBM Torrotix Deploy z/OS Agent</ProductName>\n" + 
                            "    <ProductVersion>6.1.0</ProductVersion>\n" + 
                            "    <SWGFMIDX>HIUDZA610</SWGFMIDX>\n" + 
                            "    <OCCode>SS4GSP</OCCode>\n" + 
                            "    <ProductReleaseID>073315bd5bc8407f92e1102c6ef850da</ProductReleaseID>\n" + 
                            "</Product>\n";
                } 
                else if (licenseType == UCDLicenseType.SERVER_PVU) {
                    licenseFilename = "IBM_TorroTix_Deploy_-_Managed_Node-6.1.0.swtag";
                    
                    licenseText = "<Product InventoryTagVersion=\"1.0\">\n" + 
                            "    <ProductName>IBM TorroTix Deploy - Managed Node</ProductName>\n" + 
                            "    <ProductVersion>6.1.0</ProductVersion>\n" + 
                            "    <SWGFMIDX>HIUDMN610</SWGFMIDX>\n" + 
                            "    <OCCode>SS4GSP</OCCode>\n" + 
                            "    <ProductReleaseID>79d4b14123c743e49ae2c6a21c6ecd0b</ProductReleaseID>\n" + 
                            "</Product>\n";
                }
                
                // Failures are only logged, since getAgentMetadata has already returned by the
                // time this runs.
                try {
                    client.sendMetadataRequestWithLicense(agentURI, new GetAgentMetadataListener(), serverWebUrl, lastPropertiesHash, licenseFilename, licenseText);
                    if (log.isDebugEnabled()) {
                        log.debug("Sent request for version of agent at " + agentURI);
                    }
                }
                catch (Exception e) {
                    log.error("Failed to send agent metadata request for " + agentURI, e);
                }
            }
        });
    }
    
    /**
     * Runs a connectivity test against the specified agent.  Clears the agent's stored test
     * result, sends the test request to the agent and polls the agent's test result until it
     * is set or the test times out.
     * @param agent the agent to test
     * @return a report of the test result, or a timeout message if no result arrived in time
     * @throws Exception if there is any problem running the test
     */ 
    public String runConnectivityTest(Agent agent) throws Exception {
        Check.nonNull(agent);
        // The caller's user is saved so the finally block can restore it. Everything in between
        // runs as the system user.
        SecurityUser oldUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // Reloads the agent for update in the current session, so the cleared result is
            // written to the managed row and not to a detached copy.
            agent = getUpdatedAgent(agent);
            
            // Ensure agent.testResult is cleared; later, we wait for this to be non-null
            agent.setTestResult(null);
            
            // Commits the cleared result before sending, so any non-null value the poll sees later
            // came from the test response.
            UDTxManagerLookup.get().commitAndBegin();
            
            // Created on both paths but handed to the client only on the JMS path. On the web path
            // it is used only to store the timeout message below.
            AgentControlAgentConnectivityListener connectivityListener = new AgentControlAgentConnectivityListener(agent.getId());
            if (com.torrotix.ds.Features.isWebAgentCommEnabled() && 
                    agent.isCommWebMode()) {
                AgentConnectionTestMessage msg = new AgentConnectionTestMessage();
                msg.setTestFileDownloadUrl(this.getTestFileUrl());
                // The server start time travels with the message so it can come back in the result
                // and appear in the report.
                msg.setServerTestStart(System.currentTimeMillis());
                getAgentMessageService().send(agent.getAgentId(), msg);       
            }
            else {
                // send the request to agent control client
                AgentControlClient client = ServiceRegistry.getInstance().getInstance(AgentControlClient.class);
                client.sendConnectivityTestRequest(agent.getJMSURI(), getTestFileUrl(),  
                    connectivityListener); 
            }

            // wait for the test results and then send them to the client
            final long end = System.currentTimeMillis() + CONN_TEST_TIMEOUT;
            while (System.currentTimeMillis() < end) {
                // Get fresh agent from DB        
                UDTxManagerLookup.get().commitAndBegin();
                agent = getUpdatedAgent(agent);
                String result = agent.getTestResult();
                // The first non-null result ends the wait, whether or not it parses.
                if (result != null) {
                    try {
                        // The stored text is parsed as a serialized test result message. If
                        // parsing fails, the raw text is returned unchanged.
                        ProtocolSerializer serializer = new ProtocolSerializer();
                        SetAgentCommTestResultMessage testResult = serializer.deserialize(
                                SetAgentCommTestResultMessage.class, result);
                        
                        String apiTestUrl = testResult.getApiTestUrl();
                        String websocketTestResult = testResult.getWebsocketTestResult();
                        String apiTestResult = testResult.getApiTestResult();
                        String agentApiTestResult = testResult.getAgentApiTestResult();
                        
                        long serverTestStart = testResult.getServerTestStart();
                        long serverTestEnd = testResult.getServerTestEnd();
                        long agentTestStart = testResult.getAgentTestStart();
                        long agentTestEnd = testResult.getAgentTestEnd();
                        
                        // Times are printed in UTC with milliseconds. A new format object is made
                        // for each result.
                        DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'");
                        dfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                        
                        Formatter fmt = new Formatter();
                        try {
                            fmt.format("Testing server to agent push channel... [%s]\n", websocketTestResult);
                            fmt.format("Testing agent to server API channel by downloading %s ... [%s]\n", apiTestUrl, apiTestResult);
                            // Any API result that does not start with OK adds the advice lines
                            // about the server's external URL setting.
                            if (!apiTestResult.startsWith("OK")) {
                                fmt.format("Result: Server can communicate with the agent do work but the agent can not ");
                                fmt.format("download plugins or artifacts from the server and can not upload logs to the server. ");
                                fmt.format("Please check the server's 'External URL' setting in Settings - System Settings.\n");
                            }
                            fmt.format("Testing agent to server response channel... [%s]\n", agentApiTestResult);
                            // formatDate prints unknown for any time that is zero or negative.
                            fmt.format("Server test start: %s\n", formatDate(dfmt, serverTestStart, "unknown"));
                            fmt.format("Agent test start: %s\n", formatDate(dfmt, agentTestStart, "unknown"));
                            fmt.format("Agent test end: %s\n", formatDate(dfmt, agentTestEnd, "unknown"));
                            fmt.format("Server test end: %s\n", formatDate(dfmt, serverTestEnd, "unknown"));

                            // Clock checks are tried in order and at most one warning is printed.
                            // The first fires when the agent started before the server and also
                            // ended after it, which means its window encloses the server's. A zero
                            // on either side of a pair skips any check that uses that pair.
                            if ((serverTestStart != 0 && agentTestStart != 0) 
                                    && agentTestStart<serverTestStart
                                    && (serverTestEnd != 0 && agentTestEnd != 0) 
                                    && serverTestEnd<agentTestEnd) {
                                fmt.format("WARNING: agent and server clocks are inconsistent\n");
                            }
                            else if ((serverTestStart != 0 && agentTestStart != 0) 
                                    && agentTestStart<serverTestStart 
                                    && ((serverTestStart-agentTestStart) > 5000)) {
                                fmt.format("WARNING: agent clock is significantly slower than server clock\n");
                            }
                            else if ((serverTestEnd != 0 && agentTestEnd != 0) 
                                    && serverTestEnd<agentTestEnd
                                    && ((agentTestEnd-serverTestEnd) >5000)) {
                                fmt.format("WARNING: server clock is significantly slower than agent clock\n");
                            }
                                    
                            // The formatted report replaces the raw serialized text as the return
                            // value.
                            result = fmt.toString();
                        } finally {
                            fmt.close();
                        }
                    }
                    catch (MessageDeserializationException e) {
                        //ignore, result is probably a diagnosis message, not json message
                    }
                    return result;
                }
                // Sleeping after the check means a result that is already stored is returned
                // without any delay.
                Thread.sleep(CONN_TEST_POLL_INTERVAL);
            }

            // Test timed out.  Build and return user-facing error message.
            String message = String.format("%s. Unable to connect to agent %s in %d seconds.", 
                    AgentConnectivityResponseEventConstants.TIMEOUT_RESPONSE, 
                    agent.getName(), 
                    TimeUnit.MILLISECONDS.toSeconds(CONN_TEST_TIMEOUT));
            
            //since no update message was sent, update test status
            connectivityListener.handleTimeOut(message);

            // Callers get only the short timeout text. The longer message is kept on the agent.
            return AgentConnectivityResponseEventConstants.TIMEOUT_RESPONSE;
        }
        finally {
            // Restores the caller's user on every exit: after a result, after a timeout, or after
            // an exception.
            UserLookup.setUser(oldUser);
        }
    }
    
    /**
     * Get the url for a connectivity test file
     */
    public String getTestFileUrl() {
        // The external URL is used as is here; no null or empty check is done.
        String webUrl = SystemConfiguration.getInstance().getExternalURL();

        // strip the trailing slash
        while (webUrl.endsWith("/")) {
            webUrl = webUrl.substring(0, webUrl.length()-1);
        }

        return webUrl + connTestFileLoc;
    }
        
    /**
     * A null agent is ignored. Otherwise the agent is marked online, its contact time is stamped,
     * and auto-licensing is attempted.
     */
    public void registerAgentOnline(Agent agent) {
        if (agent != null) {
            log.debug("Registering agent " + agent.getName() + " as online");
            agent.setAgentStatus(Agent.AgentStatus.ONLINE);
            agent.setLastContact();
            attemptLicense(agent);
        }
    }
    
    /**
     * Licenses only when all of these hold: the agent is unlicensed, auto-licensing is on, and
     * either the primary or the backup server license type allows auth licensing.
     */
    protected void attemptLicense(Agent agent) {
        
        // We may have already been licensed
        if (agent.isLicensed()) {
            return;
        }
        
        // Agent may not be configured for auto licensing
        boolean licenseAgent = SystemConfiguration.getInstance().getAgentAutoLicense();
        if (!licenseAgent) {
            return;
        }
        
        // UCD server may not be configured for authenticated licensing
        UCDLicenseType serverLicenseType = SystemConfiguration.getInstance().getServerLicenseType();
        UCDLicenseType serverLicenseBackupType = SystemConfiguration.getInstance().getServerLicenseBackupType();
        if (serverLicenseType.allowAuthLicensing() || serverLicenseBackupType.allowAuthLicensing()) {
            FactoryLookup.getAgentFactory().licenseAgent(agent);
        }
    }
    
    /**
     * Unlike going online, going offline never touches licensing.
     */
    public void registerAgentOffline(Agent agent) {
        if (agent != null) {
            agent.setAgentStatus(Agent.AgentStatus.OFFLINE);
            agent.setLastContact();
        }
    }

    
    /**
     * Returns the agent freshly loaded for update. If the session does not hold the passed
     * instance, the row's existence is checked first. The passed instance is then evicted and the
     * row is loaded again for update, so changes not yet flushed on the caller's object are
     * dropped.
     */
    private Agent getUpdatedAgent(Agent agent) {
        Check.nonNull(agent);
        // Get fresh agent from DB        
        Session session = UDTxManagerLookup.get().getSession();
        Agent result = agent;
        if (!session.contains(agent)) {        
            result = agentFactory.getAgentForId(agent.getId());
            if (result == null) {
                // A missing row is reported as an unchecked exception, which ends
                // runConnectivityTest.
                throw new RuntimeException("No such agent: " + agent.getId());
            }
        }
        
        // Eviction happens in both cases, so the load below reads from the database and not from
        // the session cache.
        session.evict(agent);
        result = agentFactory.getAgentForIdForUpdate(agent.getId());
        if (result == null) {
            throw new RuntimeException("No such agent: " + agent.getId());
        }

        return result;
    }
    
    protected AgentMessageService getAgentMessageService() {
        // Looked up from the registry on each call, not cached.
        return ServiceRegistry.getInstance().getInstance(AgentMessageService.class);
    }
    
    private String formatDate(DateFormat format, long date, String fallback) {
        // Zero or negative times print the fallback text instead of a date.
        if (date <= 0) {
            return fallback;
        } else {
            return format.format(date);
        }
    }
    
    
}
