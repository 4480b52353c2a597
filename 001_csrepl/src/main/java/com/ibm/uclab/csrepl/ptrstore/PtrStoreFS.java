/*
 * Stores one pointer per artifact set ID as a small text file holding the blob ID, under a page
 * directory named by the ID's high 16 bits in four hex digits. Writers take the ID's lock from the
 * lock manager, write a temporary file beside the pointer and move it over the pointer; readers
 * take no lock and see whichever file the last move left. A mapping reader lists the files once
 * when opened and reads each pointer again when it is reached. start and stop only start and stop
 * the lock manager.
 */
package com.ibm.uclab.csrepl.ptrstore;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Pointers as files: the pointer of ID x is the file dir/PPPP/x, where PPPP is the page of x
 * (its high 16 bits in hex), holding the blob ID as text. Changes hold the ID's lock and replace
 * the file by an atomic move, so readers see the old or the new pointer.
 */
public class PtrStoreFS implements PtrStore {

    private static final Logger log = Logger.getLogger(PtrStoreFS.class);

    private final File dir;
    private final PtrStoreLockManager lockManager;

    public PtrStoreFS(File dir, PtrStoreLockManager lockManager) {
        // Resolved against the working directory once, here, so every page path built later is
        // absolute and toString shows the full location.
        this.dir = dir.getAbsoluteFile();
        this.lockManager = lockManager;
    }

    /**
     * The unsigned shift keeps the page in 0..65535; for an ID beginning 1a2b3c4d- the top 16 bits
     * give page 0x1a2b, directory "1a2b".
     */
    static int getPage(UUID id) {
        return (int) (id.getMostSignificantBits() >>> 48);
    }

    @Override
    public UUID get(UUID id) throws IOException {
        // No lock is taken: the pointer is only ever replaced by a move, so this reads a whole
        // file, and surrounding whitespace is trimmed before parsing.
        try {
            return UUID.fromString(IO.readTextFile(getFile(id), IO.ascii()).trim());
        }
        catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public void put(UUID id, UUID blobId) throws IOException {
        // The lock covers only the write and the move, so two puts of the same ID take turns and
        // never share the temporary file below.
        File f = getFile(id);
        lockManager.lockById(id);
        try {
            File pageDir = f.getParentFile();
            // A page directory is created by the first write into that page.
            IO.mkdirs(pageDir);
            // The temporary file sits in the same page directory as the pointer, so the move never
            // leaves that directory.
            File tmp = new File(pageDir, id + ".tmp");
            IO.writeTextFile(tmp, blobId.toString(), IO.ascii());
            try {
                // REPLACE_EXISTING lets a put overwrite an older pointer for the same ID in one
                // step.
                Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e) {
                // Where the file system refuses an atomic move, the pointer is still replaced, by
                // an ordinary move.
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally {
            lockManager.unlockById(id);
        }
        // Logged after the lock is released, so logging never lengthens the time other writers of
        // this ID wait.
        if (log.isDebugEnabled()) {
            log.debug("Pointer " + id + " -> " + blobId);
        }
    }

    @Override
    public boolean remove(UUID id) throws IOException {
        File f = getFile(id);
        lockManager.lockById(id);
        try {
            // The existence check and the delete both run under the ID's lock, so a put of the
            // same ID cannot slip in between them.
            if (!f.exists()) {
                return false;
            }
            if (!f.delete()) {
                throw new IOException("Cannot delete " + f);
            }
            return true;
        }
        finally {
            lockManager.unlockById(id);
        }
    }

    @Override
    public IDMappingReader openMappingReader() throws IOException {
        // The file list is fixed here; pointers written after opening are not seen, and ones
        // removed later are skipped by next because get then returns null.
        List<File> files = new ArrayList<File>();
        File[] pages = dir.listFiles();
        if (pages != null) {
            // Sorting gives page order, then name order within a page, so listings come out the
            // same way each time.
            Arrays.sort(pages);
            for (File page : pages) {
                File[] ptrs = page.listFiles();
                if (ptrs != null) {
                    Arrays.sort(ptrs);
                    for (File p : ptrs) {
                        // Leftover files of puts still writing, or interrupted, are not pointers.
                        if (!p.getName().endsWith(".tmp")) {
                            files.add(p);
                        }
                    }
                }
            }
        }
        return new FileMappingReader(files);
    }

    @Override
    public void start() {
        lockManager.start();
    }

    @Override
    public void stop() {
        lockManager.stop();
    }

    private File getFile(UUID id) {
        // For page 0x000f the four-digit format gives the path dir/000f/<id>.
        return new File(new File(dir, String.format("%04x", getPage(id))), id.toString());
    }

    private class FileMappingReader implements IDMappingReader {
        private final Iterator<File> files;
        private UUID artifactSetId;
        private UUID blobId;

        FileMappingReader(List<File> files) {
            this.files = files.iterator();
        }

        @Override
        public boolean next() throws IOException {
            // Loops past file names that are not UUIDs and pointers that have disappeared,
            // returning true only on a readable mapping.
            while (files.hasNext()) {
                File f = files.next();
                UUID id;
                try {
                    id = UUID.fromString(f.getName());
                }
                catch (IllegalArgumentException e) {
                    continue;
                }
                // The blob ID is read now, not at open, so it is the value current when next
                // reaches this file.
                UUID bid = get(id);
                if (bid != null) {
                    artifactSetId = id;
                    blobId = bid;
                    return true;
                }
            }
            // After the end both getters return null.
            artifactSetId = null;
            blobId = null;
            return false;
        }

        @Override
        public UUID getArtifactSetId() {
            return artifactSetId;
        }

        @Override
        public UUID getBlobId() {
            return blobId;
        }

        @Override
        public void close() {
            // nothing held open between calls
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dir + "]";
    }

}
