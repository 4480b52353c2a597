/*
 * Implements VersionArtifactService on top of the Codestation service, keyed by version id. Adding
 * files builds an artifact set from a directory listing, deleting can first archive the set to a
 * zip, and reading metadata turns a missing set into an empty list. Checked exceptions are wrapped
 * in RuntimeException, except in deleteFilesForVersion, which declares Exception.
 * archiveVersionFiles reports failure through its return value.
 */
package com.torrotix.ds.subsys.deploy.repo.vfs;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

public class LocalVersionArtifactService 
    implements VersionArtifactService {
    
    private static final Logger log = Logger.getLogger(LocalVersionArtifactService.class);
    
    /*
     * (non-Javadoc)
     * @see com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService#addFilesToVersion(com.torrotix.ds.subsys.deploy.config.Version, java.io.File)
     */
    @Override
    public void addFilesToVersion(Version version, File baseDir) {
        try {
            FileListerBuilder flb = getFileFactory().createFileListerBuilder(baseDir);
            // No include or exclude patterns are set here and no permission bits are recorded,
            // unlike RepoIntegrationFileHelper's execute-bit option.
            flb.permissions(FileListerBuilder.Permissions.NONE);
            flb.symlinks(FileListerBuilder.Symlinks.EXCLUDE);
            flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
            FileLister lister = flb.build();
            CodestationService cs = CodestationServiceLookup.get();
            ArtifactSetBuilder builder = cs.createBuilder(version.getId());
            try {
                builder.addFromLister(lister);
                builder.commit();
            }
            finally {
                // Abort runs whether or not commit succeeded.
                builder.abort();
            }
        }
        catch (RuntimeException e) {
            // Unchecked exceptions are rethrown unchanged so they are not wrapped twice, and
            // checked ones are wrapped with the same message.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService#deleteFilesForVersion(java.lang.String, java.util.UUID, java.lang.String, java.lang.String)
     */
    @Override
    public void deleteFilesForVersion(String versionName, UUID versionId,
            String archivePath, String componentName)
            throws Exception {
        CodestationService cs = CodestationServiceLookup.get();
        
        // Archiving happens only when a path is given, and a failed archive throws before
        // deleteArtifactSet, so the artifacts remain.
        if (!StringUtil.isEmpty(archivePath)) {
            if (!archiveVersionFiles(versionName, versionId, archivePath, componentName)) {
                throw new IOException(String.format("Version '%s' of '%s' was not archived",
                        versionName, componentName));
            }
        }
        
        cs.deleteArtifactSet(versionId);
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService#archiveVersionFiles(java.lang.String, java.util.UUID, java.lang.String, java.lang.String)
     */
    @Override
    public boolean archiveVersionFiles(String versionName, UUID versionId,
                                    String destPath, String componentName) {
        if (StringUtil.isEmpty(destPath)) {
            // An empty destination counts as success and nothing is written.
            return true;
        }
        
        CodestationService cs = CodestationServiceLookup.get();
        File dir = new File(destPath).getAbsoluteFile();
        // For component "web/app" and version "1.0" the prefix becomes "web_app_1.0" and the file
        // web_app_1.0.zip, since both kinds of slash are replaced; the same prefix is passed to
        // addToZip.
        String prefix = componentName + "_" + versionName;
        prefix = prefix.replace("/", "_").replace("\\", "_");
        File zip = new File(dir, prefix + ".zip");
        dir.mkdirs();
        try {
            ZipArchiveOutputStream out = getFileFactory().createZipArchiveOutputStreamFromZip(zip);
            try {
                cs.addToZip(versionId, out, prefix);
            }
            catch (FileNotFoundException e) {
                log.warn("Creating empty zip: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace", e);
                }
                return true;
            }
            finally {
                out.close();
            }
            
            return true;
        }
        catch (IOException e) {
            log.warn(String.format("Version '%s' of '%s' was not archived: %s",
                    versionName, componentName, e.getMessage()));
            if (log.isDebugEnabled()) {
                log.debug("Stack trace", e);
            }
            
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService#commitEmptyChangeSetForVersion(com.torrotix.ds.subsys.deploy.config.Version)
     */
    @Override
    public void commitEmptyChangeSetForVersion(Version version) {
        try {
            CodestationService cs = CodestationServiceLookup.get();
            // The version's artifact set is deleted by its id.
            cs.deleteArtifactSet(version.getId());
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    @Override
    public List<FileMetadata> getMetadata(Version version) {
        try {
            CodestationService cs = CodestationServiceLookup.get();
            return cs.getMetadata(version.getId(), null);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (FileNotFoundException e) {
            // The warning is logged only when the version records a positive size on disk, while a
            // zero-size version returns the empty list silently.
            if (version.getSizeOnDisk() > 0) {
                log.warn("Returning empty metadata list: no artifact files for " + version.getId() + ": " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace", e);
                }
            }
            
            return new ArrayList<>();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

}
