/*
 * Uploads a directory tree into an artifact set. run lists the directories, regular files and
 * symlinks under the source that pass the include and exclude patterns. It describes each as a
 * FileMetadata with its modification time, an optional charset and optional Unix owner and mode,
 * and adds it with its content to an ArtifactSetBuilder before committing. Setters must be called
 * before run. Messages go to the message stream when one is set, otherwise to the log.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Upload {
    private static final Logger log = Logger.getLogger(Upload.class);
    
    protected PrintStream messageStream;
    protected CodestationClient client;
    protected File source;
    protected UUID artifactSetId;
    protected List<String> includes;
    protected List<String> excludes;
    protected List<String> textFileExtensions;
    protected Charset textFileCharset;
    protected boolean saveExecuteBits;
    protected boolean metadataOnly;
    
    public Upload(CodestationClient client, File source, UUID artifactSetId) {
        this.client = client;
        this.source = source;
        this.artifactSetId = artifactSetId;
    }

    public void setMessageStream(PrintStream messageStream) {
        this.messageStream = messageStream;
    }

    public void setIncludes(List<String> includes) {
        if (includes != null) {
            // Copies the list, so later changes by the caller do not affect the upload; null means
            // no include filter.
            includes = new ArrayList<>(includes);
        }
        this.includes = includes;
    }

    public void setExcludes(List<String> excludes) {
        if (excludes != null) {
            excludes = new ArrayList<>(excludes);
        }
        this.excludes = excludes;
    }
    
    /**
     * Reduces each extension to one leading dot: " .txt ", "..txt" and ". txt" all become ".txt".
     * Blank entries such as " . " are dropped.
     */
    public void setTextFileExtensions(List<String> textFileExtensions) {
        if (textFileExtensions != null) {
            List<String> exts = new ArrayList<>(textFileExtensions.size());
            for (String ext : textFileExtensions) {
                ext = ext.trim();
                while (ext.startsWith(".")) {
                    ext = ext.substring(1);
                }
                ext = ext.trim();
                if (ext.length() > 0) {
                    ext = "." + ext;
                    exts.add(ext);
                }
            }
            textFileExtensions = exts;
        }
        this.textFileExtensions = textFileExtensions;
    }

    public void setTextFileCharset(Charset textFileCharset) {
        this.textFileCharset = textFileCharset;
    }
    
    public void setSaveExecuteBits(boolean saveExecuteBits) {
        this.saveExecuteBits = saveExecuteBits;
    }
    
    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }
    
    /**
     * Lists all paths first, then feeds them one by one to a single builder. Commit is reached
     * only if every item is added without an exception other than FileNotFoundException.
     */
    public void run() throws IOException {
        print("Uploading files in "+source.getAbsolutePath());

        //
        // Find files to upload.
        //
        FileListerBuilder flb = new FileListerBuilder(source);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        if (saveExecuteBits) {
            // The listing carries permissions only when execute bits are saved, and setPerms
            // ignores them otherwise.
            flb.permissions(FileListerBuilder.Permissions.FILE_EXECUTE_ONLY);
        }
        
        // add includes and excludes filters
        if (includes != null) {
            flb.includes().addAll(includes);
        }
        if (excludes != null) {
            flb.excludes().addAll(excludes);
        }

        List<TypedFile> files = flb.build().list();
        // Returns before any builder is created, so an empty listing commits nothing.
        if (files.isEmpty()) {
            print("Found no files");
            return;
        }

        //
        // Upload files.
        //
        boolean committed = false;
        
        final ArtifactSetBuilder builder;
        
        // Metadata-only uploads use a dedicated builder.
        if (metadataOnly) {
            // Metadata-only uploads use a dedicated builder, but content streams are still opened
            // and passed below.
            builder = client.createMetadataOnlyBuilder(artifactSetId);
        } else {
            builder = client.createBuilder(artifactSetId);
        }
        
        try {
            for (TypedFile f : files) {
                File file = f.translate(source);
                try {
                    FileMetadata.Type type;
                    InputStream content;
                    switch (f.type()) {
                        case DIRECTORY : {
                            type = FileMetadata.Type.DIRECTORY;
                            content = null;
                            break;
                        }
                        case REGULAR : {
                            type = FileMetadata.Type.FILE;
                            // Throws FileNotFoundException if the file vanished after listing; the
                            // catch below then skips it.
                            content = new FileInputStream(file);
                            break;
                        }
                        case SYMLINK : {
                            type = FileMetadata.Type.SYMLINK;
                            // A symlink's content is its target path encoded as UTF-8.
                            content = new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8()));
                            break;
                        }
                        default : {
                            // Any other listed type escapes the loop, and the finally aborts the
                            // upload.
                            throw new RuntimeException("Missing case: "+f.type());
                        }
                    }
    
                    try {
                        FileMetadata meta = new FileMetadata(type, f.path(), 0L);
                        meta.setLastModified(file.lastModified());
                        setCharset(meta);
                        setPerms(meta, 
                            f.permissionView(UnixPermissions.class)
                        );
                        
                        print("Uploading: "+meta.getPath());
                        // The content stream is closed right after addItem returns, so it is
                        // usable only during that call.
                        builder.addItem(meta, content);
                    }
                    finally {
                        if (content != null) {
                            content.close();
                        }
                    }
                }
                catch (FileNotFoundException e) {
                    //
                    // We know this was a file a moment ago, so this indicates that is was deleted in the meantime.
                    // Tough luck - ignore it.
                    //
                }
            }

            // Reached only after every listed path has been added or skipped.
            builder.commit();
            committed = true;
            
            print("Files committed");
        }
        finally {
            // abort runs even after a successful commit; committed only decides whether the
            // failure message is printed.
            builder.abort();
            
            if (!committed) {
                print("Upload aborted due to error");
            }
        }
    }
    
    private void setCharset(FileMetadata meta) {
        // A charset is set only when both a charset and at least one extension are configured. The
        // first matching extension wins, and endsWith is case-sensitive, so "A.TXT" does not match
        // ".txt".
        if ((textFileCharset == null) || (textFileExtensions == null) || (textFileExtensions.isEmpty())) {
            return;
        }
        
        for (String ext : textFileExtensions) {
            if (meta.getPath().endsWith(ext)) {
                meta.setCharset(textFileCharset.name());
                break;
            }
        }
    }

    /**
     * Sets the Unix user, group and mode only if execute bits are saved.
     * @see Upload#setSaveExecuteBits(boolean)
     */
    private void setPerms(FileMetadata meta, UnixPermissions perms) {
        if (!saveExecuteBits || perms == null) {
            return;
        }
        
        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();
        
        // Empty user and group names are stored as null.
        if (user != null && user.length() == 0) {
            user = null;
        }
        
        if (group != null && group.length() == 0) {
            group = null;
        }
        
        meta.setUnixUser(user);
        meta.setUnixGroup(group);
        meta.setUnixMode(mode);
    }
    
    private void print(String msg) {
        // Without a message stream, output goes to the log at info level.
        if (messageStream == null) {
            log.info(msg);
        }
        else {
            messageStream.println(msg);
        }
    }
}
