// Stands in for the deployment agent, a host program that this tree does not hold. It connects to
// the server's JMS broker as the server's code expects an agent to and answers its messages; it
// runs no commands.
package com.torrotix.agent;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * A stand-in agent: connects to the server's broker with the client id "agent-" and its endpoint
 * id, takes the server's messages addressed to it from the topic "agentTopic" and sends its answers
 * to the queue "serverQueue", as MapMessages whose string properties are destination, source,
 * messageId, dialogueId, app and type and whose entries are the message's properties.
 * <p>
 * Answers: "agentcontrol" "metadata" with "metadata-response" (its name, version, work folder and
 * properties); "agentcontrol" "connectivity-test" with "connectivity-test-response" (success when
 * its GET of the message's testFileUrl answered 2xx, and a message telling the URL and the answer);
 * "plugin" "exec" with "exec-ack", then, after posting the step's log where the
 * message says, "exec-completed" with exit code 0; "plugin" "cancel" with "exec-cancelled";
 * "plugin" "upload-logs" with "logs-uploaded".
 * <p>
 * Arguments: the broker URL (e.g. tcp://127.0.0.1:7918), the agent's name, then any number of
 * name=value properties that it reports besides its own. It connects again each second until the
 * broker takes the connection.
 */
public class StandInAgent {

    public static final String VERSION = "7.0.0";

    private final String name;
    private final String endpointId;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private Session session;
    private MessageProducer producer;

    public StandInAgent(String name, Map<String, String> properties) {
        this.name = name;
        this.endpointId = newEndpointId();
        this.properties.put("agent.name", name);
        this.properties.put("os.name", System.getProperty("os.name"));
        this.properties.put("java.version", System.getProperty("java.version"));
        this.properties.putAll(properties);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInAgent BROKER_URL NAME [PROPERTY=VALUE ...]");
            System.exit(2);
        }
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        StandInAgent agent = new StandInAgent(args[1], properties);
        Connection connection = null;
        while (connection == null) {
            try {
                connection = agent.connect(args[0]);
            }
            catch (JMSException e) {
                // the server's broker is not up yet: try again, as an agent host does
                System.out.println("cannot connect to " + args[0] + ": " + e);
                Thread.sleep(1000);
            }
        }
        System.out.println("agent " + agent.name + " connected as " + agent.endpointId);
        CountDownLatch stopped = new CountDownLatch(1);
        Connection connected = connection;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                connected.close();
            }
            catch (JMSException ignore) {
            }
            stopped.countDown();
        }));
        stopped.await();
    }

    /**
     * Connects to the broker and starts answering; closing the connection disconnects the agent.
     */
    public Connection connect(String brokerUrl) throws JMSException {
        Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
        connection.setClientID("agent-" + endpointId);
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(session.createQueue("serverQueue"));
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        session.createConsumer(session.createTopic("agentTopic"), "destination = '" + endpointId + "'")
            .setMessageListener(this::onMessage);
        connection.start();
        return connection;
    }

    public String getEndpointId() {
        return endpointId;
    }

    private void onMessage(Message message) {
        try {
            Map<String, String> in = new LinkedHashMap<String, String>();
            MapMessage map = (MapMessage) message;
            for (Enumeration<?> names = map.getMapNames(); names.hasMoreElements();) {
                String key = (String) names.nextElement();
                in.put(key, map.getString(key));
            }
            String app = message.getStringProperty("app");
            String type = message.getStringProperty("type");
            System.out.println("received " + app + " " + type);
            Map<String, String> out = new LinkedHashMap<String, String>();
            if ("agentcontrol".equals(app) && "metadata".equals(type)) {
                out.put("name", name);
                out.put("version", VERSION);
                out.put("workDir", new File(System.getProperty("user.dir")).getAbsolutePath());
                for (Map.Entry<String, String> e : properties.entrySet()) {
                    out.put("prop." + e.getKey(), e.getValue());
                }
                answer(message, "metadata-response", out);
            }
            else if ("agentcontrol".equals(app) && "connectivity-test".equals(type)) {
                String url = in.get("testFileUrl");
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                    int status = http.getResponseCode();
                    http.disconnect();
                    out.put("success", String.valueOf(status < 300));
                    out.put("message", "Downloading " + url + " ... HTTP " + status);
                }
                catch (Exception e) {
                    out.put("success", "false");
                    out.put("message", "Downloading " + url + " ... " + e);
                }
                answer(message, "connectivity-test-response", out);
            }
            else if ("plugin".equals(app) && "exec".equals(type)) {
                // the values the server marks secure, printed so that a test can tell them
                for (Map.Entry<String, String> e : in.entrySet()) {
                    if (e.getKey().startsWith("secure.")) {
                        System.out.println("secure value " + e.getValue());
                    }
                }
                answer(message, "exec-ack", out);
                try {
                    uploadLog(in, "Step " + in.get("stepName") + " of plugin " + in.get("pluginId")
                        + " was run by the stand-in agent " + name + ".\n");
                }
                catch (Exception e) {
                    System.out.println("log upload failed: " + e);
                }
                out.put("prop.exitCode", "0");
                answer(message, "exec-completed", out);
            }
            else if ("plugin".equals(app) && "cancel".equals(type)) {
                answer(message, "exec-cancelled", out);
            }
            else if ("plugin".equals(app) && "upload-logs".equals(type)) {
                answer(message, uploadLog(in, "") ? "logs-uploaded" : "logs-failed", out);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the step's output log to the message's logUploadUrl; false when it has none or the
     * server refuses it.
     */
    private boolean uploadLog(Map<String, String> in, String text) throws Exception {
        String url = in.get("logUploadUrl");
        if (url == null) {
            return false;
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url + "/stdOut.txt").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/octet-stream");
        if (in.get("logUploadAuthHeader") != null) {
            http.setRequestProperty(in.get("logUploadAuthHeader"), in.get("logUploadAuthToken"));
        }
        try (OutputStream body = http.getOutputStream()) {
            body.write(text.getBytes(StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        http.disconnect();
        return status < 300;
    }

    private synchronized void answer(Message request, String type, Map<String, String> properties)
            throws JMSException {
        MapMessage m = session.createMapMessage();
        m.setStringProperty("destination", request.getStringProperty("source"));
        m.setStringProperty("source", endpointId);
        m.setStringProperty("messageId", UUID.randomUUID().toString());
        m.setStringProperty("dialogueId", request.getStringProperty("dialogueId"));
        m.setStringProperty("app", request.getStringProperty("app"));
        m.setStringProperty("type", type);
        for (Map.Entry<String, String> e : properties.entrySet()) {
            m.setString(e.getKey(), e.getValue());
        }
        producer.send(m);
    }

    /** 20 letters and digits, as the server's own endpoint id. */
    private static String newEndpointId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }
}
