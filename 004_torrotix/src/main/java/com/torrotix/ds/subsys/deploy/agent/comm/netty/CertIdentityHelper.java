/*
 * Turns a peer's X.500 identity into a ServerId or AgentId, and renders a certificate's encoded
 * public key as colon-separated hex for display. Both id lookups share one generic matcher that
 * yields null instead of throwing.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Formatter;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class CertIdentityHelper {
	
    /**
     * The server pattern keeps "server-" in the captured id, while the agent pattern drops
     * "ucd-agent-". For example, "CN=ucd-server-abc" yields ServerId("server-abc") and
     * "CN=ucd-agent-abc" yields AgentId("abc").
     */
    private static final Pattern serverIdPattern = Pattern.compile("CN=ucd-(server-\\p{Graph}+)");
    private static final Pattern agentIdPattern = Pattern.compile("CN=ucd-agent-(\\p{Graph}+)");
    
    public ServerId getServerId(X500Principal identity) {
        return getId(identity, serverIdPattern, ServerId::new, ServerId::isServerId);
    }
    
    public AgentId getAgentId(X500Principal identity) {
        return getId(identity, agentIdPattern, AgentId::new, AgentId::isAgentId);
    }
    
    /**
     * Returns null if identity is null, if the whole RFC 2253 name does not match, or if the id
     * class rejects the captured text. Because \p{Graph} excludes spaces, any space in the name
     * fails the match.
     */
    private static <T> T getId(X500Principal identity, Pattern pattern, Function<String,T> ctor, Predicate<String> predicate) {
        Matcher m;
        if (identity != null 
                && (m = pattern.matcher(identity.getName())).matches()
                && predicate.test(m.group(1))) {
            return ctor.apply(m.group(1));
        }
        
        return null;
    }
    
    
    public String getPublicKeyString(X509Certificate cert) {
        PublicKey pubkey = cert.getPublicKey();
        byte[] bytes;
        // A null key or an empty encoding both give "<unknown>".
        if (pubkey == null || (bytes = pubkey.getEncoded()).length == 0) {
            return "<unknown>";
        }
        try (Formatter fmt = new Formatter()) {
            for (byte b : bytes) {
                fmt.format(":%02X", b);
            }
            // Each byte adds a leading colon, so the first one is dropped. For example, bytes 0A
            // FF build ":0A:FF" and return "0A:FF".
            return fmt.toString().substring(1);
        }
    }
}
