/*
 * Lists a directory's files with a FileLister and stores them as the artifact set of a version
 * through the Codestation service, keyed by the version id. An instance only holds the filter
 * settings, and each call builds a new lister and a new builder.
 */
package com.torrotix.ds.subsys.deploy.repo.integration;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.vfs.locking.LockConflictException;
import com.torrotix.vfs.store.TransactionException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Adds the files of a directory to the artifact set of a version.
 */
public class RepoIntegrationFileHelper {
    
    private final boolean saveExecuteBits;
    private final String[] includes;
    private final String[] excludes;
    
    public RepoIntegrationFileHelper(boolean saveExecuteBits) {
        this(saveExecuteBits, new String[] { "**/*" }, new String[0]);
    }
    
    public RepoIntegrationFileHelper(boolean saveExecuteBits, String[] includes, String[] excludes) {
        this.saveExecuteBits = saveExecuteBits;
        this.includes = includes;
        this.excludes = excludes;
    }
    
    public void addFilesToRepository(Version version, File tempDir, Logger log)
            throws IOException, LockConflictException, TransactionException  {
        if (log.isDebugEnabled()) {
            log.debug("Scanning " + tempDir.getAbsolutePath() + " for files");
        }
        // File execute bits are recorded only when saveExecuteBits is true, otherwise no
        // permissions are kept.
        FileListerBuilder.Permissions permissions = FileListerBuilder.Permissions.NONE;
        if (saveExecuteBits) {
            permissions = FileListerBuilder.Permissions.FILE_EXECUTE_ONLY;
        }
        FileListerBuilder flb = new FileListerBuilder(tempDir);
        flb.include(includes);
        flb.exclude(excludes);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        flb.permissions(permissions);
        // Symbolic links are left out, while all directories are listed.
        flb.symlinks(FileListerBuilder.Symlinks.EXCLUDE);
        FileLister lister = flb.build();
        
        CodestationService cs = CodestationServiceLookup.get();
        ArtifactSetBuilder builder = cs.createBuilder(version.getId());
        try {
            builder.addFromLister(lister);
            builder.commit();
        }
        finally {
            // Abort runs in finally on every path, so the builder is aborted when addFromLister or
            // commit throws, and it is called even after a successful commit.
            builder.abort();
        }
    }

}
