/*
 * Sends a notification event through NotificationService to a listener that fills a template and
 * spools a mail. The spool's collector then delivers it to an SMTP listener on a loopback port,
 * which queues each mail's data for the test to inspect. Other tests check that a disabled service
 * spools nothing and that a mail the server cannot reach ends in the failed folder.
 * NotificationService is static state, so after every test it is reset to disabled, the collector
 * is shut down and the listener's socket is closed.
 */
package com.torrotix.air.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.SynchronousEventService;
import com.torrotix.air.services.event.criteria.Criteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A notification event becomes a mail from a template, which the spool sends to the SMTP server.
 */
public class EmailNotificationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SmtpListener smtp;
    private EmailSpoolManager spool;

    /**
     * Takes mail over SMTP on a loopback port, one connection at a time, and keeps each mail's data.
     */
    static class SmtpListener implements Runnable {
        final ServerSocket socket;
        /**
         * Filled by the listener thread and drained by the test with a timed poll, hence a
         * thread-safe queue.
         */
        final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();

        SmtpListener() throws IOException {
            socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(this, "test SMTP listener");
            // A daemon thread does not keep the JVM alive if a test leaves the socket open.
            thread.setDaemon(true);
            thread.start();
        }

        public void run() {
            // Closing the socket in stop makes accept throw; the exception is swallowed, and the
            // loop condition then ends the thread.
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    try {
                        converse(client);
                    }
                    finally {
                        client.close();
                    }
                }
                catch (IOException e) {
                    // closed
                }
            }
        }

        /**
         * Speaks just enough SMTP for a client: a 220 greeting, 354 followed by data collection
         * for DATA, 221 for QUIT, and 250 for every other command, such as EHLO, MAIL FROM and
         * RCPT TO.
         */
        private void converse(Socket client) throws IOException {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            reply(out, "220 localhost");
            String line;
            while ((line = in.readLine()) != null) {
                // Upper-casing lets lower-case commands match as well.
                String command = line.toUpperCase();
                if (command.startsWith("DATA")) {
                    reply(out, "354 go ahead");
                    StringBuilder data = new StringBuilder();
                    // Data ends at a line holding only a dot, and each line is kept with a plain
                    // newline in place of CRLF, so the test can search for header lines.
                    while (!(line = in.readLine()).equals(".")) {
                        data.append(line).append('\n');
                    }
                    mails.add(data.toString());
                    reply(out, "250 taken");
                }
                else if (command.startsWith("QUIT")) {
                    reply(out, "221 bye");
                    return;
                }
                else {
                    reply(out, "250 ok");
                }
            }
        }

        private static void reply(Writer out, String text) throws IOException {
            // Each reply ends in CRLF and is flushed at once, because the client waits for it
            // before sending its next command.
            out.write(text + "\r\n");
            out.flush();
        }
    }

    /**
     * Mails a "Task created" notice to the address the event names.
     */
    static class TaskMailer extends NotificationEventListener {
        final MultiSectionTemplate template;

        TaskMailer(MultiSectionTemplate template) {
            this.template = template;
        }

        public Criteria[] getCriteria() {
            return null;
        }

        public String[] getEventTypes() {
            // Matches the event type that taskCreated sets.
            return new String[] { "TaskCreated" };
        }

        public void handleEvent(Event event) {
            Map<String, Object> context = new HashMap<String, Object>();
            // The key "name" fills $name in both template sections.
            context.put("name", event.getString("name"));
            TemplatedEmailMessage email = new TemplatedEmailMessage(template, context);
            email.addToRecipient(event.getString("to"));
            try {
                getSpoolManager().send(email);
            }
            catch (NotificationException e) {
                // handleEvent declares no checked exceptions, so a spooling failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Every acquire and release succeeds, so in these tests the spool is never refused a file
     * lock.
     */
    static final EmailLock LOCK = new EmailLock() {
        public boolean acquireLock(String filename) {
            return true;
        }

        public boolean releaseLock(String filename) {
            return true;
        }
    };

    @Before
    public void startSmtp() throws IOException {
        smtp = new SmtpListener();
    }

    @After
    public void stop() throws Exception {
        // spool is still null if a test failed before creating it.
        if (spool != null) {
            spool.shutdownCollector();
        }
        // Resets the static service so a listener registered in one test cannot send mail in the
        // next.
        NotificationService.initializeDisabled();
        smtp.socket.close();
    }

    private TemplateLoader writeTemplate() throws Exception {
        File dir = folder.newFolder("templates");
        // The file name without .xml is the name that getMultiSectionTemplateByName looks up, and
        // the subject and body sections become the mail's Subject header and text.
        Files.write(new File(dir, "TaskCreated.xml").toPath(), ("<template contentType=\"text/plain\">"
            + "<section name=\"subject\">Task $name is waiting</section>"
            + "<section name=\"body\">Please complete $name.</section>"
            + "</template>").getBytes(StandardCharsets.UTF_8));
        return new TemplateLoader(dir.getPath());
    }

    private static Event taskCreated(String name, String to) throws Exception {
        JSONObject json = new JSONObject();
        // The event type goes under Event.EVENT_TYPE_PROPERTY, next to the name and recipient that
        // the listener reads.
        json.put(Event.EVENT_TYPE_PROPERTY, "TaskCreated");
        json.put("name", name);
        json.put("to", to);
        return new Event(json);
    }

    @Test
    public void notificationEventIsMailedToSmtpServer() throws Exception {
        EmailService mailServer = new EmailService("127.0.0.1", smtp.socket.getLocalPort(), "deploy@example.com",
            null, null, false, null, 5000, 5000, 5000);
        spool = new EmailSpoolManager(mailServer, folder.newFolder("spool"), folder.newFolder("failed"), 3, LOCK);
        // The collector starts before the event is sent, and the test then polls the listener's
        // queue for up to 20 seconds rather than expecting the mail as soon as sendEvent returns.
        spool.startCollector();
        NotificationService service = NotificationService.initialize(new SynchronousEventService(), spool);
        service.registerEventListener(new TaskMailer(writeTemplate().getMultiSectionTemplateByName("TaskCreated")));

        NotificationService.getInstance().sendEvent(taskCreated("Approve release", "lead@example.com"));

        String mail = smtp.mails.poll(20, TimeUnit.SECONDS);
        assertTrue("no mail arrived", mail != null);
        assertTrue(mail, mail.contains("Subject: Task Approve release is waiting"));
        assertTrue(mail, mail.contains("To: lead@example.com"));
        assertTrue(mail, mail.contains("Please complete Approve release."));
    }

    @Test
    public void disabledServiceSendsNoMail() throws Exception {
        SynchronousEventService events = new SynchronousEventService();
        // With a null mail server and no started collector, anything spooled would stay in the
        // spool folder, where the last assertion counts it.
        spool = new EmailSpoolManager(null, folder.newFolder("spool"), folder.newFolder("failed"), 3, LOCK);
        NotificationService.initialize(events, spool)
            .registerEventListener(new TaskMailer(writeTemplate().getMultiSectionTemplateByName("TaskCreated")));

        // Disabling after the listener is registered checks that the listener cannot be reached
        // either through the service or through the event service it was built on.
        NotificationService.initializeDisabled();
        NotificationService.getInstance().sendEvent(taskCreated("Approve release", "lead@example.com"));
        events.sendEvent(taskCreated("Approve release", "lead@example.com"));

        assertEquals(0, new File(folder.getRoot(), "spool").list().length);
    }

    @Test
    public void mailTheServerRefusesEndsInFailedFolder() throws Exception {
        // Binding and then closing a socket gives a loopback port with nothing listening on it, so
        // the connection is refused.
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = unused.getLocalPort();
        unused.close();
        EmailService mailServer = new EmailService("127.0.0.1", closedPort, "deploy@example.com",
            null, null, false, null, 2000, 2000, 2000);
        File spoolDir = folder.newFolder("spool");
        File failed = folder.newFolder("failed");
        spool = new EmailSpoolManager(mailServer, spoolDir, failed, 1, LOCK);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("name", "Deploy");
        TemplatedEmailMessage email =
            new TemplatedEmailMessage(writeTemplate().getMultiSectionTemplateByName("TaskCreated"), context);
        email.addToRecipient("lead@example.com");

        // The mail is spooled before the collector starts, so it is already on disk when the
        // collector begins.
        spool.send(email);
        spool.startCollector();

        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 seconds, because the failed attempt happens on the
        // collector's schedule, not the test's.
        while (failed.list().length == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // One file in failed and none left in spool shows the mail was moved out of the spool, not
        // copied.
        assertEquals(1, failed.list().length);
        assertEquals(0, spoolDir.list().length);
    }
}
