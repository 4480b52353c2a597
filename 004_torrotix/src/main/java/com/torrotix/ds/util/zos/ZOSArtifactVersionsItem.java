package com.torrotix.ds.util.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One z/OS artifact (a container or a member) of a snapshot's component, and the versions that
 * hold it, in the order they were added.
 */
public class ZOSArtifactVersionsItem {

    private FileMetadata meta;
    private String path;
    private String artifactName;
    private boolean dir;
    private final List<ZosVersionItem> versionItems = new ArrayList<ZosVersionItem>();

    public FileMetadata getMeta() {
        return meta;
    }

    public void setMeta(FileMetadata meta) {
        this.meta = meta;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public void addVersionItem(ZosVersionItem item) {
        versionItems.add(item);
    }

    public List<ZosVersionItem> getVersionItems() {
        return versionItems;
    }
}
