package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.locking.LockConflictException;
import com.torrotix.vfs.store.TransactionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A repository of change sets, one per label; a commit under a label replaces its change set.
 * Each change set is a JSON file in the repository's directory.
 */
public class Repository {

    private final UUID id;
    private final File dir;
    private final RepositoryFactory factory;
    private final ReentrantLock lock;

    Repository(UUID id, File dir, RepositoryFactory factory, ReentrantLock lock) {
        this.id = id;
        this.dir = dir;
        this.factory = factory;
        this.lock = lock;
    }

    public UUID getId() {
        return id;
    }

    /**
     * The change set under a label, or null.
     */
    public ChangeSet getChangeSetByLabel(String label) throws IOException {
        File f = getFile(label);
        String text;
        try {
            text = IO.readTextFile(f, IO.utf8());
        }
        catch (FileNotFoundException e) {
            return null;
        }
        try {
            return ChangeSet.fromJSON(new JSONObject(text));
        }
        catch (JSONException e) {
            throw new IOException("Invalid change set " + f + ": " + e.getMessage(), e);
        }
    }

    /**
     * Every change set of this repository, in no particular order.
     */
    public List<ChangeSet> getChangeSets() throws IOException {
        List<ChangeSet> result = new ArrayList<ChangeSet>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".json")) {
                    ChangeSet cs = getChangeSetByLabel(
                        URLDecoder.decode(name.substring(0, name.length() - ".json".length()), "UTF-8"));
                    if (cs != null) {
                        result.add(cs);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Records the entries under a label, replacing the change set the label had. The content of
     * every file and link must already be in the file store.
     *
     * @throws LockConflictException while another commit to this repository runs
     * @throws TransactionException when the repository is read-only, content is missing or the
     *         change set cannot be written
     */
    public ChangeSet commit(String label, List<PathEntry> entries)
            throws LockConflictException, TransactionException {
        if (factory.isReadOnly()) {
            throw new TransactionException("Repository is read-only: " + id);
        }
        if (!lock.tryLock()) {
            throw new LockConflictException("Repository is being changed: " + id);
        }
        try {
            for (PathEntry e : entries) {
                if (e.getType() != FileType.DIRECTORY) {
                    Hash h = e.getContentHash();
                    if (h == null || !factory.getFileStore().contains(h)) {
                        throw new TransactionException("No content stored for " + e.getPath());
                    }
                }
            }
            ChangeSet old;
            try {
                old = getChangeSetByLabel(label);
            }
            catch (IOException e) {
                throw new TransactionException("Cannot read change set " + label + ": " + e.getMessage(), e);
            }
            ChangeSet cs = new ChangeSet(UUID.randomUUID(), id, label, new Date(), entries);
            File f = getFile(label);
            File tmp = new File(dir, f.getName() + ".tmp");
            // references are counted before the change set is visible, so content in use is
            // never deleted
            factory.addReferences(cs);
            try {
                IO.writeTextFile(tmp, cs.toJSON().toString(), IO.utf8());
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e) {
                tmp.delete();
                factory.removeReferences(cs);
                throw new TransactionException("Cannot write change set " + label + ": " + e.getMessage(), e);
            }
            catch (JSONException e) {
                factory.removeReferences(cs);
                throw new TransactionException("Cannot write change set " + label + ": " + e.getMessage(), e);
            }
            if (old != null) {
                factory.removeReferences(old);
            }
            return cs;
        }
        finally {
            lock.unlock();
        }
    }

    private File getFile(String label) {
        try {
            return new File(dir, URLEncoder.encode(label, "UTF-8") + ".json");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Repository[" + id + "]";
    }
}
