/*
 * Copies the files of one deploy-config Version from the VFS repository into a Codestation
 * artifact set. upgrade runs the whole conversion in one transaction as the system user. It loads
 * the Version, gets its path entries, adds each file and directory to an ArtifactSetBuilder,
 * commits the builder, and records the version's status names as tags. The previous user in
 * UserLookup is restored afterwards, and failures are logged rather than passed to the caller.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.codestation.CodestationHelper;
import com.torrotix.ds.repl.codestation.CodestationServiceUCD;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.plugin.source.handler.DeploySourceConfigHandler;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.util.VFSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

class UpgradeRequest {
    
    private static final Logger log = Logger.getLogger(UpgradeRequest.class);
    
    private final UUID id;
    private final DeployConfigFactory deployConfigFactory;

    UpgradeRequest(UUID id) {
        this.id = id;
        this.deployConfigFactory = FactoryLookup.getDeployConfigFactory();
    }

    UUID getVersionId() {
        return this.id;
    }

    void upgrade() throws IOException {
        doUpgrade();
    }

    /**
     * Catches Throwable, so despite the throws clause no exception reaches the caller, including
     * the IOException from convertArtifacts. On failure, commit is skipped and txman.end() closes
     * the transaction.
     */
    private void doUpgrade() throws IOException {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Saves the current user so the finally block can put it back; the work itself runs as
            // the system user.
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Version version = this.deployConfigFactory.getVersionForId(id);
                // A version id with no Version is logged and skipped, but the transaction is still
                // committed.
                if (version != null) {
                    List<PathEntry> entries = 
                        DeploySourceConfigHandler.getFilesForVersion(version);
                    convertArtifacts(version, entries);
                } else {
                    log.info("Skipping artifact conversion for version " + this.id);
                }
                txman.commit();
            }
            finally {
                UserLookup.setUser(user);
            }
        }
        catch (Throwable t) {
            log.error("Error while upgrading Version with ID " + this.id
                    + " from VFS: " + t.getMessage(), t);
        }
        finally {
            txman.end();
        }
    }

    /**
     * Only FILE entries carry content, which is streamed from the repository store by content
     * hash. Directories are added with no stream, symlinks and unknown types are dropped, and
     * entries with no hash are skipped. A missing hash file is logged and the loop moves on, so
     * one bad entry does not stop the others.
     */
    private void convertArtifacts(Version version, List<PathEntry> entries) throws IOException {

        log.info("Converting artifacts for version " + getVersionString(version));
        CodestationServiceUCD service =
                (CodestationServiceUCD) CodestationServiceLookup.get();
        
        if ((entries != null) && !entries.isEmpty()) {
            ArtifactSetBuilder builder =
                    service.createBuilderNoUpgrade(version.getId());
            try {
                FileStore store = VFSHelper.getInstance().getFileStore("repository");
                for (PathEntry entry : entries) {
                    log.debug("Migrating entry: " + entry.getPath());
                    FileMetadata meta = CodestationHelper.getMeta(entry);
                    Hash hash = entry.getContentHash();
                    if (hash == null) {
                        log.debug("Hash is null for entry '" + entry.getName() + "' - skipping");
                        continue;
                    }
                    File hashFile = store.getFile(hash);
                    switch(meta.getType()) {
                        case FILE:
                            InputStream in = null;
                            try {
                                in = new FileInputStream(hashFile);
                                builder.addItem(meta, in);
                            }
                            catch(FileNotFoundException fnf) {
                                log.error("Unable to find hash file: " + hashFile.getPath());
                            }
                            finally {
                                // Runs on every path, including after addItem throws, so the
                                // stream opened for this entry is not left open.
                                IO.close(in);
                            }
                            break;
                        case DIRECTORY:
                            builder.addItem(meta, null);
                            break;
                        case SYMLINK:
                            // symlinks are not migrated
                            break;
                        default:
                            log.warn("Skipping unsupported file type: "
                                    + meta.getType());
                    }
                }
                // Tags are set only after the builder commits. For example, statuses "Approved"
                // and "Tested" become the tag list [Approved, Tested], in status-list order.
                builder.commit();
                List<String> tags = new ArrayList<String>();
                for(VersionStatus s: version.getStatusList()) {
                    tags.add(s.getStatusName());
                }
                service.setGeoTags(version.getId(), tags);
            }
            catch (IOException e) {
                throw new IOException("Error occurred while converting artifacts for"
                        + " version " + getVersionString(version) + ": " + e.getMessage(), e);
            }
            finally {
                // abort() is called on every exit path, including after a successful commit.
                builder.abort();
            }
            log.info("Finished upgrading artifacts for version "
                    + getVersionString(version));
        } else {
            log.info("Skipping version " + getVersionString(version) + " - no Path Entries found");
            // With no entries, a builder is still created and committed with nothing added, and no
            // tags are set.
            ArtifactSetBuilder builder =
                    service.createBuilderNoUpgrade(version.getId());
            
            builder.commit();
        }
    }

    /**
     * Formats the name and id for log lines; for example, a version named web gives "web("
     * followed by its UUID and ")".
     */
    private String getVersionString(Version version) {
        return String.format("%s(%s)", version.getName(), version.getId().toString());
    }
}
