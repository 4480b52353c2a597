package com.torrotix.ds.subsys.system;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * PatchDetails manages details regarding installed patches.
 *
 */
public class PatchDetails {
    /* Log4j logger */
    private static Logger log = Logger.getLogger(PatchDetails.class);

    /* map of patch installation time */
    private Map<String, Long> patchTimeMap = new HashMap<String, Long>();

    /* map of install patch children */
    private Map<String, List<String>> patchChildrenMap
        = new HashMap<String, List<String>>();

    /* map of installed patch conflicts */
    private Map<String, List<String>> conflicts
        = new HashMap<String, List<String>>();

    /**
     * Maps each jar entry name (directories and META-INF skipped) to the relative paths of every
     * patch jar holding it. A set, so a jar counts once per name even if it lists the name twice.
     */
    private Map<String, HashSet<String>> entries2patch
        = new HashMap<String, HashSet<String>>();

    /* Root patch directory */
    private File patchRoot;

    /**
     * Set only after a full walk, so each instance reads the patch directory at most once and
     * later changes on disk are not seen.
     */
    private Boolean walked = false;

    /**
     * Sole constructor for the class.
     *
     * @param patchesDir  patch directory
     */
    public PatchDetails(File patchesDir) {
        this.patchRoot = patchesDir;
    }

    /**
     * Get details regarding the installation time of the patches.
     *
     * @return Map of patches to install times in milliseconds
     * @throws IOException if there is an error reading patch dir
     */
    public Map<String, Long> getPatchTimeMap() throws IOException {
        if (!walked) {
            parsePatchDir(patchRoot);
        }

        return patchTimeMap;
    }

    /**
     * Get all the file under each installed patch.
     *
     * @return map of each installed patch paths to contents
     * @throws IOException if there is an error reading patch dir
     */
    public Map<String, List<String>> getPatchChildrenMap() throws IOException {
        if (!walked) {
            parsePatchDir(patchRoot);
        }

        return patchChildrenMap;
    }

    /**
     * Returns the conflicted patches.
     *
     * @return map of each conflicting file to the patches containing it
     * @throws IOException
     */
    public Map<String, List<String>> getConflicts() throws IOException {
        if (!walked) {
            parsePatchDir(patchRoot);
        }

        gatherConflicts();

        return conflicts;
    }

    /**
     * @param dir - root of the dir
     * @throws IOException if there is an error reading patch dir
     */
    private void parsePatchDir(File dir) throws IOException {
        walkPatchDir(dir);
        walked = true;
    }

    /**
     * Do the directory walking.
     *
     * @param currentDir the current directory
     * @throws IOException if there was an error reading file system
     */
    private void walkPatchDir(File currentDir) throws IOException {
        // listFiles gives null when the path is not a readable directory; that case counts as no
        // patches rather than an error.
        File[] list = currentDir.listFiles();
        if (list == null) {
            return;
        }

        for (File f : list) {
            if (f.isDirectory()) {
                walkPatchDir(f);
            }
            else if (f.getName().endsWith(".jar")) {
                // Only .jar files count as patches; other files are ignored and subdirectories are
                // walked recursively.
                getJarContent(f);
            }
        }
    }

    /**
     * Get the contents of the patch file.
     *
     * @param patchFile the patch file
     * @throws IOException if there is an error reading the patch file
     */
    @SuppressWarnings("unchecked")
    private void getJarContent(File patchFile) throws IOException {
        String patchPath = patchFile.getPath();
        // Strips the root and one separator. For example, root /opt/patches and jar
        // /opt/patches/a/p1.jar give "a/p1.jar", the key used in all three maps.
        String patchRelativePath =
            patchPath.substring(patchRoot.getAbsolutePath().length() + 1);
        patchTimeMap.put(patchRelativePath, patchFile.lastModified());
        List<String> jarContents = new ArrayList<String>();

        ZipFile zipFile = createZipFile(patchFile);
        try {
            for (ZipEntry zipEntry : Collections.list(zipFile.entries())) {
                // Manifest entries are excluded because every jar carries them, so they would
                // otherwise make every pair of jars conflict. Note that contains matches META-INF
                // anywhere in the name.
                if (!zipEntry.isDirectory() && !zipEntry.getName().contains("META-INF")) {
                    jarContents.add(zipEntry.getName());
                    HashSet<String> patchNames = entries2patch.get(zipEntry.getName());
                    if (patchNames == null) {
                        patchNames = new HashSet<String>();
                        entries2patch.put(zipEntry.getName(), patchNames);
                    }

                    patchNames.add(patchRelativePath);
                }
            }
        }
        finally {
            zipFile.close();
        }

        patchChildrenMap.put(patchRelativePath, jarContents);
    }

    /**
     * Protected so a subclass can supply the ZipFile; by default it comes from the FactoryLookup
     * file factory.
     */
    protected ZipFile createZipFile(File patchFile) throws IOException {
        return getFileFactory().createZipFile(patchFile);
    }

    /**
     * Collect every file contained in more than one patch.
     */
    private void gatherConflicts() {
        for (Map.Entry<String, HashSet<String>> entry : entries2patch.entrySet()) {
            String conflictName = entry.getKey();
            HashSet<String> jars = entry.getValue();

            // Only names found in two or more jars become conflicts. Rerunning overwrites the same
            // keys, so repeated getConflicts calls give the same map. Jar order in each list
            // follows HashSet iteration and is unspecified.
            if (jars.size() > 1) {
                List<String> conflictChildren = new ArrayList<String>();

                for (String jar : jars) {
                    conflictChildren.add(jar);
                }

                conflicts.put(conflictName, conflictChildren);
            }
        }
    }

    /**
     * Convenient way getting the file factory.
     *
     * @return  FileFactory from the factory lookup
     */
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
