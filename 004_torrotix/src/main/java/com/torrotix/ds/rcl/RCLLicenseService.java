/*
 * Implements the license service: it reports whether the server is licensed, checks or arranges
 * licenses for agents according to the server license type held in SystemConfiguration, refreshes
 * the tag file in the version directory, and swaps the server license. The agent check branches on
 * the primary type; SERVER_PATTERNS sends it back through with the backup type. The server swap
 * returns the old license first through the shared license util, then checks out the new one from
 * RCLManager.
 */
package com.torrotix.ds.rcl;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RCLLicenseService implements LicenseService {
    
    private static final Logger log = Logger.getLogger(RCLLicenseService.class);
    
    private static final String SRC_BASE_PATH = "../ilmt";
    private static final String DEST_BASE_PATH = "../properties/version";
    
    private static final String ILMT_PVU_FILE_PATH = "IBM_TorroTix_Deploy_Virtual_Server-6.1.0.swtag";
    private static final String ILMT_AUTHORIZED_FILE_PATH = "IBM_TorroTix_Deploy_Server-6.1.0.swtag";
    private static final String ILMT_FLOATING_FILE_PATH = "IBM_TorroTix_Deploy_Server-6.1.0.swtag";
    private static final String ILMT_PATTERNS_FILE_PATH = "IBM_TorroTix_Deploy_Server-6.1.0.swtag";
    
    @Override
    public boolean isServerLicensed() {
        // Any type other than NONE counts as licensed, DISABLED included.
        return (SystemConfiguration.getInstance().getServerLicenseType()
                != UCDLicenseType.NONE);
    }
    
    @Override
    public void assertAgentsLicensed(UUID requestId, Agent... agents) {
        // Varargs form: checks against the primary type and allows floating licenses to be
        // requested.
        assertAgentsLicensed(requestId, false, Arrays.asList(agents), true);
    }
    
    /**
     * Used by the SERVER_PATTERNS branch to check the same agents again against the backup type.
     */
    private void assertAgentsLicensed(UUID requestId, boolean useSecondary, List<Agent> agents) {
        assertAgentsLicensed(requestId, useSecondary, agents, true);
    }
    
    @Override
    public void assertAgentsLicensed(UUID requestId, boolean useSecondary, List<Agent> agents, boolean attemptLicense) {
        UCDLicenseType serverType;
        if (!useSecondary) {
            serverType = SystemConfiguration.getInstance().getServerLicenseType();
        } else {
            serverType = SystemConfiguration.getInstance().getServerLicenseBackupType();
        }
        
        // Every unlicensed agent is collected before throwing, so one exception names all of them,
        // one "name - id" line each; two unlicensed agents give a two-line list.
        if (serverType == UCDLicenseType.SERVER_AUTHORIZED) {
            boolean allLicensed = true;
            StringBuilder builder = new StringBuilder();
            for (Agent agent : agents) {
                if (!agent.isLicensed()) {
                    allLicensed = false;
                    
                    builder.append(agent.getName())
                            .append(" - ").append(agent.getId())
                            .append("\n");
                }
            }
            
            if (!allLicensed) {
                throw new TranslatableException(
                        "The following Agents are unlicensed:\n%s",
                        builder.toString());
            }
        } else if (serverType == UCDLicenseType.SERVER_FLOATING) {
            // With attemptLicense false the floating branch neither licenses nor throws, so
            // unlicensed agents pass.
            if (attemptLicense) {
                // unlicensed agents are licensed after the current transaction commits
                for (Agent agent : agents) {
                    if (!agent.isLicensed()) {
                        UCDLicenseType desiredType;
                        
                        // Agents reporting isZOSAgent ask for ZOS_FLOATING; all others ask for
                        // FLOATING.
                        if (agent.isZOSAgent()) {
                            desiredType = UCDLicenseType.ZOS_FLOATING;
                        } else {
                            desiredType = UCDLicenseType.FLOATING;
                        }
                        
                        if (log.isDebugEnabled()) {
                            log.debug("Licensing agent " + agent.getName()
                                    + " asynchronously");
                        }
                        
                        // The licenser runs only after the current transaction commits, so the
                        // agent still reads as unlicensed for the rest of this transaction.
                        UDTxManagerLookup.get().queuePostCommitWork(LicenseServiceLookup.getLicenseUtil().buildLicenser(
                                agent, desiredType, requestId));
                    }
                }
            }
        } else if (serverType == UCDLicenseType.SERVER_PVU
                || serverType == UCDLicenseType.DISABLED) {
            // do nothing with agents while running PVU, or set to disabled
        } else if (serverType == UCDLicenseType.SERVER_PATTERNS) {
            // The backup license type now decides, with attemptLicense true.
            assertAgentsLicensed(requestId, true, agents);
        } else {
            // Covers NONE and any other type. The primary check throws unless isInEvalMode is
            // true. The backup check always throws. For example, a primary NONE in eval mode
            // returns without error.
            if (!useSecondary && !isInEvalMode()) {
                throw new TranslatableException("Server is not licensed!");
            } else if (useSecondary) {
                throw new TranslatableException("Server License Type does not support all agents. "
                        + "No Backup License Type found.");
            }
        }
    }
    
    /**
     * Maps the server type to a tag file name and copies it from the source directory to the
     * version directory under the same name. A missing source file is skipped. A copy failure is
     * only logged.
     */
    private void copyServerIlmtFile(UCDLicenseType licenseType) {
        File srcBase = new File(SRC_BASE_PATH);
        File destBase = new File(DEST_BASE_PATH);
        
        String srcFilePath = null;
        // DISABLED and NONE leave srcFilePath null, so nothing is copied. Any type not listed
        // throws a RuntimeException.
        switch (licenseType) {
            case SERVER_AUTHORIZED:
                srcFilePath = ILMT_AUTHORIZED_FILE_PATH;
                break;
                
            case SERVER_FLOATING:
                srcFilePath = ILMT_FLOATING_FILE_PATH;
                break;
                
            case SERVER_PVU:
                srcFilePath = ILMT_PVU_FILE_PATH;
                break;
                
            case SERVER_PATTERNS:
                srcFilePath = ILMT_PATTERNS_FILE_PATH;
                break;
                
            case DISABLED:
            case NONE:
                log.debug("no ILMT file needed for mode: " + licenseType.toString());
                break;
                
            default:
                throw new RuntimeException("Server cannot be of type " + licenseType.toString());
        }
        
        if (srcFilePath != null) {
            File srcFile = new File(srcBase, srcFilePath);
            File destFile = new File(destBase, srcFilePath);
            
            if (srcFile.exists()) {
                try {
                    FileUtils.copyFile(srcFile, destFile);
                }
                catch (IOException e) {
                    log.error("Could not copy ILMT file", e);
                }
            }
        }
    }
    
    /**
     * Removes ALL files in the version directory
     */
    private void cleanServerIlmtFileDir() {
        // The relative path resolves against the process working directory, as the source path
        // does.
        File path = new File(DEST_BASE_PATH);
        
        Iterator<File> itr = FileUtils.getDirectoryFiles(path);
        while (itr.hasNext()) {
            File toDelete = itr.next();
            log.debug("Deleting file: " + toDelete.getAbsolutePath());
            FileUtils.deleteFile(toDelete);
        }
    }
    
    @Override
    public void updateServerIlmtFile(UCDLicenseType licenseType) {
        // Clearing first leaves only the newly copied file. For NONE or DISABLED the directory
        // ends up empty.
        cleanServerIlmtFileDir();
        copyServerIlmtFile(licenseType);
    }
    
    /**
     * Checks in the current server license and checks out the new one when
     * the new type requires it. Returns NONE if the checkout fails.
     */
    @Override
    public UCDLicenseType updateServerLicense(UCDLicenseType newLicense) {
        // check in old license, if needed
        String serverId = SystemConfiguration.getInstance().getServerUniqueId();
        // The old license is returned for every new type and before any checkout, so a failed
        // checkout leaves the server with no license.
        LicenseServiceLookup.getLicenseUtil().unlicenseServer(serverId, newLicense);
        
        // Only these three types check out a license; floating, disabled and none return after the
        // check-in.
        if (newLicense == UCDLicenseType.SERVER_AUTHORIZED
                || newLicense == UCDLicenseType.SERVER_PVU
                || newLicense == UCDLicenseType.SERVER_PATTERNS) {
            // checkout new license
            try {
                RCLManager.getInstance().getAndCheckoutLicense(serverId, newLicense.getFeatureString());
            } catch (UCDLicenseException e) {
                // The failure is recorded as a license log entry inside its own begin/commit/end
                // transaction.
                try {
                    TxManager txman = UDTxManagerLookup.get();
                    txman.begin();
                    try {
                        getLicenseFactory().createLicenseLogEntry(
                                "Unable to license server: " + serverId + "\r\n"
                                        + e.getMessage());
                        txman.commit();
                    }
                    finally {
                        txman.end();
                    }
                }
                finally {
                    // Runs whether or not the log entry was written. If writing it threw, that
                    // exception still leaves the method after this block.
                    log.error(e);
                    
                    newLicense = UCDLicenseType.NONE;
                }
            }
        }
        
        // The result is either the requested type or NONE after a failed checkout.
        return newLicense;
    }
    
    private LicenseFactory getLicenseFactory() {
        return FactoryLookup.getLicenseFactory();
    }
}
