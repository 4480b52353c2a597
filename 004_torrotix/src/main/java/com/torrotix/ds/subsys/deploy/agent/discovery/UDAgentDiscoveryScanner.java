/*
 * Scans a fixed list of hosts once per port with an nmap-based scanner. Each host found in the
 * expected port state becomes a new installable agent, unless an agent with that host name already
 * exists and is not deleted. Hosts are copied from the varargs into a list at construction.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.net.discovery.HostAddrName;
import com.torrotix.air.net.discovery.NMapScanner;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UDAgentDiscoveryScanner {
    private static final Logger log = Logger.getLogger(UDAgentDiscoveryScanner.class);
    private List<String> hosts = new ArrayList<String>();
    private List<String> ports;
    private String expectedState;
    
    /**
     * @param ports the ports to scan
     * @param expectedState the port state a host must report
     * @param hosts the hosts to scan
     */
    public UDAgentDiscoveryScanner(List<String> ports, String expectedState, String ... hosts) {
        this.ports = ports;
        this.expectedState = expectedState;
        for (String host : hosts) {
            this.hosts.add(host);
        }
    }
    
    
    public void scan() throws IOException {
        for (String port : ports) {
            // Each port gets its own scan over all hosts; an IOException from any scan ends the
            // loop and leaves later ports unscanned.
            NMapScanner scanner = new NMapScanner(port, expectedState, hosts.toArray(new String[0]));
            
            List<HostAddrName> result = scanner.scan();

            List<Agent> installableAgentList = AgentFactory.getInstance().getAllInstallableAgents();
            for (HostAddrName host : result) {
                String hostString = host.getName();
                Agent agent = AgentFactory.getInstance().getAgentForName(hostString);
                
                // A deleted agent with the same name counts as absent, so a fresh agent is created
                // for the host.
                if (agent != null && agent.isDeleted()) {
                    agent = null;
                }
                
                if (agent == null) {
                    // New agents record the scanned address as "ip" and the port that found them
                    // as "discoveredPort"; an existing live agent is left unchanged.
                    agent = AgentFactory.getInstance().createAgent(hostString, null);
                    agent.setAgentStatus(Agent.AgentStatus.INSTALLABLE);
                    agent.setProperty("ip", host.getAddress());
                    agent.setProperty("discoveredPort", port);
                } 

                installableAgentList.remove(agent);
            }
        }
    }
}
