/*
 * Hands out repositories of one file repository, each a directory named by its UUID under the
 * repositories directory, and keeps a count of the change sets that use each content hash. Every
 * Repository made for a given id receives the same ReentrantLock from the locks map, however often
 * it is looked up. addReferences and removeReferences read and rewrite one count file per distinct
 * hash under the factory's monitor. When a count falls to zero, each registered ReferenceListener
 * is told about that hash.
 */
package com.torrotix.vfs;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.TransactionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Creates and finds the repositories of one file repository, and counts how many change sets
 * refer to each content hash (one file per hash under the references directory). When no change
 * set refers to a hash any more, the reference listeners are told.
 */
public class RepositoryFactory {

    private static final Logger log = Logger.getLogger(RepositoryFactory.class);

    /**
     * Told about content that no change set refers to any more.
     */
    public interface ReferenceListener {
        void contentUnreferenced(Hash hash);
    }

    private final File repositoriesDir;
    private final File referencesDir;
    private final FileStore fileStore;
    private final boolean readOnly;
    /**
     * A copy-on-write list, so listeners can be added while removeReferences is iterating over
     * them.
     */
    private final List<ReferenceListener> listeners = new CopyOnWriteArrayList<ReferenceListener>();
    /**
     * Holds one lock per repository id for the factory's lifetime, so separate Repository objects
     * for the same id share it.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> locks = new ConcurrentHashMap<UUID, ReentrantLock>();

    public RepositoryFactory(File repositoriesDir, File referencesDir, FileStore fileStore, boolean readOnly) {
        // Paths are made absolute once, so the files derived from them do not depend on a later
        // working directory.
        this.repositoriesDir = repositoriesDir.getAbsoluteFile();
        this.referencesDir = referencesDir.getAbsoluteFile();
        this.fileStore = fileStore;
        this.readOnly = readOnly;
    }

    public Repository createRepository() throws IOException {
        if (readOnly) {
            throw new IOException("File repository is read-only");
        }
        UUID id = UUID.randomUUID();
        File dir = new File(repositoriesDir, id.toString());
        // mkdirs returns false both when the directory cannot be made and when it already exists,
        // so either case is refused.
        if (!dir.mkdirs()) {
            throw new IOException("Cannot create repository directory " + dir);
        }
        return newRepository(id, dir);
    }

    /**
     * @throws IllegalArgumentException when there is no such repository
     */
    public Repository getRepository(UUID id) {
        File dir = new File(repositoriesDir, id.toString());
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("No such repository: " + id);
        }
        return newRepository(id, dir);
    }

    /**
     * Every repository, in no particular order.
     */
    public List<Repository> getRepositories() {
        List<Repository> result = new ArrayList<Repository>();
        // listFiles gives null when the directory is missing or cannot be listed; the result is
        // then an empty list.
        File[] dirs = repositoriesDir.listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                try {
                    // UUID.fromString throws IllegalArgumentException for a name that is not a
                    // UUID, so such entries are skipped.
                    result.add(newRepository(UUID.fromString(d.getName()), d));
                }
                catch (IllegalArgumentException e) {
                    // not a repository
                }
            }
        }
        return result;
    }

    public void addReferenceListener(ReferenceListener listener) {
        listeners.add(listener);
    }

    /**
     * How many change sets refer to the content.
     */
    public synchronized int getReferenceCount(Hash hash) throws IOException {
        try {
            // A hash with no count file has count 0; the file holds the count as ASCII decimal
            // text, trimmed before parsing.
            return Integer.parseInt(IO.readTextFile(getReferenceFile(hash), IO.ascii()).trim());
        }
        catch (FileNotFoundException e) {
            return 0;
        }
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Each distinct hash of the change set gains 1, and the first hash whose count cannot be read
     * or written ends the loop with a TransactionException.
     */
    synchronized void addReferences(ChangeSet cs) throws TransactionException {
        for (Hash h : getHashes(cs)) {
            try {
                setReferenceCount(h, getReferenceCount(h) + 1);
            }
            catch (IOException e) {
                throw new TransactionException("Cannot count reference to " + h + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Failures are logged: a count left too high keeps content, it never loses it.
     */
    synchronized void removeReferences(ChangeSet cs) {
        for (Hash h : getHashes(cs)) {
            try {
                // Without a count file this gives -1, so that hash is handled like one whose last
                // reference went.
                int count = getReferenceCount(h) - 1;
                if (count > 0) {
                    setReferenceCount(h, count);
                    continue;
                }
                // For example, a count of 3 is rewritten as 2, while a count of 1 falls to 0: its
                // file is removed and the listeners are called.
                IO.delete(getReferenceFile(h));
                for (ReferenceListener l : listeners) {
                    try {
                        l.contentUnreferenced(h);
                    }
                    catch (RuntimeException e) {
                        log.error("Reference listener failed for " + h + ": " + e.getMessage(), e);
                    }
                }
            }
            catch (IOException e) {
                log.error("Cannot update reference count of " + h + ": " + e.getMessage(), e);
            }
        }
    }

    private static Set<Hash> getHashes(ChangeSet cs) {
        // A LinkedHashSet counts a hash once per change set even when several paths share it, and
        // keeps the entries' order; entries without a content hash are left out.
        Set<Hash> hashes = new LinkedHashSet<Hash>();
        for (PathEntry e : cs.getEntries()) {
            if (e.getContentHash() != null) {
                hashes.add(e.getContentHash());
            }
        }
        return hashes;
    }

    private void setReferenceCount(Hash hash, int count) throws IOException {
        File f = getReferenceFile(hash);
        // The algorithm directory under referencesDir may not exist yet for a hash's first
        // reference.
        IO.mkdirs(f.getParentFile());
        IO.writeTextFile(f, Integer.toString(count), IO.ascii());
    }

    private File getReferenceFile(Hash hash) {
        File contentFile = fileStore.getFile(hash);
        // The file is named like the stored content file, the hex of the hash, but lies directly
        // in the algorithm directory without the two-letter subdirectory.
        File algDir = new File(referencesDir, hash.getAlgorithm().toLowerCase(Locale.ROOT));
        return new File(algDir, contentFile.getName());
    }

    private Repository newRepository(UUID id, File dir) {
        ReentrantLock lock = locks.get(id);
        if (lock == null) {
            ReentrantLock created = new ReentrantLock();
            // putIfAbsent settles a race between two threads: the one whose lock is stored first
            // wins, and the other uses that stored lock.
            lock = locks.putIfAbsent(id, created);
            if (lock == null) {
                lock = created;
            }
        }
        return new Repository(id, dir, this, lock);
    }
}
