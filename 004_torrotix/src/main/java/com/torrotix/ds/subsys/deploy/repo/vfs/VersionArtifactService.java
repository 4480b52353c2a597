/*
 * Contract for storing, archiving, deleting and reading a version's artifact files, addressed by a
 * Version or by a version id and name.
 */
package com.torrotix.ds.subsys.deploy.repo.vfs;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.io.File;
import java.util.List;
import java.util.UUID;

public interface VersionArtifactService {
    void addFilesToVersion(Version version, File baseDir);

    void deleteFilesForVersion(String versionName, UUID versionId,
            String archivePath, String componentName) throws Exception;

    /**
     * Returns whether the archive was written, so callers check the result instead of catching an
     * exception.
     */
    boolean archiveVersionFiles(String versionName, UUID versionId,
            String destPath, String componentName);

    void commitEmptyChangeSetForVersion(Version version);

    List<FileMetadata> getMetadata(Version version);
}
