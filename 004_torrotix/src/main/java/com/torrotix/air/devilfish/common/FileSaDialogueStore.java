/*
 * Stores each dialogue by Java serialization in its own file, named from the dialogue id plus
 * ".dialogue". A save writes a uniquely named temp file in the same folder and then moves it over
 * the target in one atomic step. A missing file, or one written by an incompatible class, reads as
 * absent (null). Other I/O errors surface as UncheckedIOException. Both reads and saves point the
 * dialogue back at this store.
 */
package com.torrotix.air.devilfish.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Keeps each dialogue as a file of its own, named by the dialogue id, in one folder. A folder on
 * shared storage lets all servers of a cluster see the same dialogues. A file is replaced in one
 * step (written aside, then moved), so a reader never sees half a dialogue.
 */
public class FileSaDialogueStore implements SaDialogueStore {
    private static final Logger log = Logger.getLogger(FileSaDialogueStore.class);

    private static final String SUFFIX = ".dialogue";

    private final File dir;

    public FileSaDialogueStore(File dir) {
        dir.getClass();
        this.dir = dir;
    }

    @Override
    public SaDialogue getDialogue(UUID dialogueId) {
        File file = fileFor(dialogueId);
        // A dialogue with no file is not an error; null tells the caller it is unknown.
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            SaDialogue dialogue = (SaDialogue) in.readObject();
            dialogue.setStore(this);
            return dialogue;
        }
        catch (java.io.FileNotFoundException e) {
            // removed between the check and the read
            return null;
        }
        catch (InvalidClassException | ClassNotFoundException e) {
            // Incompatible or missing classes are logged and the file is left in place, so every
            // read of this id returns null.
            log.error("Unreadable dialogue file, ignoring it: " + file, e);
            return null;
        }
        catch (IOException e) {
            throw new UncheckedIOException("cannot read dialogue " + dialogueId, e);
        }
    }

    @Override
    public void saveDialogue(SaDialogue dialogue) {
        UUID id = dialogue.getDialogueId();
        File file = fileFor(id);
        try {
            // If mkdirs fails because another thread or server created the folder meanwhile, the
            // second isDirectory check still counts that as success.
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("cannot create folder " + dir);
            }
            // createTempFile gives each save a unique name, so concurrent saves of one id never
            // write the same temp file. Placing it in dir keeps the move on one file system, which
            // ATOMIC_MOVE needs.
            File tmp = File.createTempFile(id.toString(), ".tmp", dir);
            try {
                try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                    out.writeObject(dialogue);
                }
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
            finally {
                // After a successful move the temp file is gone and this does nothing; after a
                // failed write or move it removes the leftover.
                Files.deleteIfExists(tmp.toPath());
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("cannot save dialogue " + id, e);
        }
        dialogue.setStore(this);
    }

    @Override
    public void removeDialogue(UUID dialogueId) {
        try {
            Files.deleteIfExists(fileFor(dialogueId).toPath());
        }
        catch (IOException e) {
            throw new UncheckedIOException("cannot remove dialogue " + dialogueId, e);
        }
    }

    private File fileFor(UUID dialogueId) {
        return new File(dir, dialogueId + SUFFIX);
    }
}
