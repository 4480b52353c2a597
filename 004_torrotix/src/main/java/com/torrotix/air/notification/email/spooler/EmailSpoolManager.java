package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.AttachmentFromString;
import com.torrotix.air.notification.email.BasicEmailMessage;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.TemplatedEmailMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Sends mail through a spool folder, so that a mail is not lost when the mail server is away: send
 * renders the mail and writes it to the spool, and a collector thread sends the spooled mails,
 * oldest first, deleting each once the server has taken it. A mail the server refuses is tried
 * again on later rounds; after the given number of attempts it is moved to the failed folder.
 * <p>
 * Servers that share the spool folder take each mail under the EmailLock of its file name, so one
 * of them sends it.
 */
public class EmailSpoolManager {

    private static final Logger log = Logger.getLogger(EmailSpoolManager.class);

    static final String SUFFIX = ".mail";

    private static final Set<String> SPOOLED_CLASSES = new HashSet<String>(Arrays.asList(
        BasicEmailMessage.class.getName(), AttachmentFromString.class.getName(), ArrayList.class.getName(),
        LinkedHashMap.class.getName(), HashMap.class.getName(), String.class.getName()));
    private static final long ROUND_MILLIS = 30 * 1000L;

    private final EmailService emailService;
    private final File spoolDir;
    private final File failedDir;
    private final int maxAttempts;
    private final EmailLock lock;

    /** attempts made so far by this server, by spool file name */
    private final Map<String, Integer> attempts = new HashMap<String, Integer>();

    private final Object wakeup = new Object();
    private boolean wakeupPending;
    private volatile Thread collector;

    /**
     * @param maxAttempts how many times a mail is tried before it is moved to the failed folder
     */
    public EmailSpoolManager(EmailService emailService, File spoolDir, File failedDir, int maxAttempts,
            EmailLock lock) {
        this.emailService = emailService;
        this.spoolDir = spoolDir;
        this.failedDir = failedDir;
        this.maxAttempts = maxAttempts;
        this.lock = lock;
    }

    /**
     * Renders the mail and spools it; the collector sends it soon after.
     *
     * @throws NotificationException if the mail cannot be rendered or written to the spool
     */
    public void send(TemplatedEmailMessage email) throws NotificationException {
        BasicEmailMessage message = email.render();
        mkdirs(spoolDir);
        String name = System.currentTimeMillis() + "-" + UUID.randomUUID();
        File temp = new File(spoolDir, name + ".tmp");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
            try {
                out.writeObject(message);
            }
            finally {
                out.close();
            }
            File spooled = new File(spoolDir, name + SUFFIX);
            if (!temp.renameTo(spooled)) {
                throw new IOException("Cannot rename " + temp + " to " + spooled);
            }
        }
        catch (IOException e) {
            temp.delete();
            throw new NotificationException("Cannot spool " + message + " in " + spoolDir, e);
        }
        synchronized (wakeup) {
            wakeupPending = true;
            wakeup.notifyAll();
        }
    }

    /**
     * Starts the collector thread, if it is not running.
     */
    public synchronized void startCollector() {
        if (collector == null) {
            collector = new Thread(new Runnable() {
                @Override
                public void run() {
                    collect();
                }
            }, "Email Spool Collector");
            collector.setDaemon(true);
            collector.start();
        }
    }

    /**
     * Stops the collector thread and waits for it to end; mails still spooled stay for the next
     * start.
     */
    public void shutdownCollector() throws InterruptedException {
        Thread thread;
        synchronized (this) {
            thread = collector;
            collector = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread.join();
        }
    }

    private void collect() {
        Thread self = Thread.currentThread();
        while (collector == self) {
            try {
                sendSpooled();
                synchronized (wakeup) {
                    if (!wakeupPending) {
                        wakeup.wait(ROUND_MILLIS);
                    }
                    wakeupPending = false;
                }
            }
            catch (InterruptedException e) {
                break;
            }
            catch (RuntimeException e) {
                log.error("Email spool collector round failed", e);
            }
        }
    }

    /**
     * One round: tries each spooled mail once, oldest first.
     */
    void sendSpooled() throws InterruptedException {
        File[] files = spoolDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            String name = file.getName();
            if (name.endsWith(SUFFIX) && lock.acquireLock(name)) {
                try {
                    if (file.exists()) {
                        sendFile(file);
                    }
                }
                finally {
                    lock.releaseLock(name);
                }
            }
        }
    }

    private void sendFile(File file) {
        String name = file.getName();
        try {
            BasicEmailMessage message = read(file);
            emailService.send(message);
            attempts.remove(name);
            if (!file.delete()) {
                log.error("Sent spooled mail " + file + " but cannot delete it");
            }
        }
        catch (NotificationException e) {
            fail(file, e);
        }
        catch (IOException e) {
            fail(file, e);
        }
        catch (ClassNotFoundException e) {
            fail(file, e);
        }
        catch (RuntimeException e) {
            fail(file, e);
        }
    }

    private void fail(File file, Exception e) {
        String name = file.getName();
        Integer count = attempts.get(name);
        count = (count == null) ? 1 : count + 1;
        if (count < maxAttempts) {
            attempts.put(name, count);
            log.warn("Spooled mail " + name + " not sent (attempt " + count + " of " + maxAttempts + ")", e);
        }
        else {
            attempts.remove(name);
            log.error("Spooled mail " + name + " not sent after " + count + " attempts; moving it to "
                + failedDir, e);
            mkdirs(failedDir);
            if (!file.renameTo(new File(failedDir, name))) {
                log.error("Cannot move " + file + " to " + failedDir);
            }
        }
    }

    /**
     * Reads a spooled mail; only the classes a spooled mail is made of are let in.
     */
    private static BasicEmailMessage read(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!SPOOLED_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "not part of a spooled mail");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return (BasicEmailMessage) in.readObject();
        }
        finally {
            in.close();
        }
    }

    private static void mkdirs(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.error("Cannot create " + dir);
        }
    }
}
