package com.torrotix.ds.plugin;

import com.torrotix.ds.util.Validate;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Persistent representation of a plugin
 *
 */
@MappedSuperclass
public abstract class Plugin
extends AbstractEntity<UUID> {
    /** Serialization version */
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(Plugin.class);
    
    /**
     * Compute the name of the plugin zip file for a given plugin.
     */
    public static String getPluginFileName(String pluginId, Long pluginVersion) {
        // For example, pluginId "p" with version 3 gives "p_3.zip". A null version gives
        // "p_null.zip".
        return pluginId + "_" + pluginVersion + ".zip";
    }

    /**
     * Compute the hash file name for a given plugin file.
     * @see #getPluginFileName
     */
    public static String getPluginHashName(String pluginId, Long pluginVersion) {
        // This uses the same base name as the zip file but ends in .hash. For example, "p" with
        // version 3 gives "p_3.hash".
        return pluginId + "_" + pluginVersion + ".hash";
    }

    /**
     * @return the directory where the plugin file should be written
     */
    public static File getPluginDir()
    throws IOException {
        // check that output path exists, create if not
        File pluginDir = new File(
                ServerLayoutService.getInstance().getHaDir(),
                "var/plugins/command/repo");
        // mkdirs creates any missing parent levels as well; its result is ignored.
        if (!pluginDir.exists()) {
            pluginDir.mkdirs();
        }
        // The canonical form resolves "." and ".." and symbolic links, so callers and messages see
        // the real path.
        return pluginDir.getCanonicalFile();
    }

    protected Plugin() {
        super();
    }

    protected Plugin(String plugId, Long plugVersion) {
        super();
        this.pluginId = plugId;
        this.pluginVersion = plugVersion;
    }

    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = "plugin_id")
    @NotNull
    @Length(max = 255)
    private String pluginId;

    /**
     * The DevilFish pluginId from the uploaded plugin.
     * @return the pluginId
     */
    public String getPluginId() {
        return this.pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * There is no setter for pluginVersion. Only the two-argument constructor gives it a value.
     */
    @Column(name = "plugin_version")
    @NotNull
    private Long pluginVersion = null;
    
    /**
     * @return the pluginVersion
     */
    public Long getPluginVersion() {
        return this.pluginVersion;
    }

    @Column(name = "release_version")
    @Length(max = 255)
    private String releaseVersion;
    
    /**
     * The DevilFish version number from the uploaded plugin as a string.
     * @return the releaseVersion
     */
    public String getReleaseVersion() {
        return this.releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    @Column(name = "plugin_hash")
    @Length(max = 255)
    private String pluginHash = null;

    public String getPluginHash() {
        return this.pluginHash;
    }

    public void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * @return the custom name (if any) set for this plugin type
     */
    public String getName() {
        return this.name;
    }

    public void setName(String nameIn) {
        // Control characters are rejected in the name. The description setter has no such check.
        Validate.checkStringForControlCharacters(nameIn);
        this.name = nameIn;
    }

    @Column(name = "description")
    @Length(max = 4000)
    private String description = null;

    /**
     * @return the description of the plugin.
     */
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String descIn) {
        this.description = descIn;
    }
    
    @Column(name = "ghosted_date")
    @NotNull
    @Basic
    private long ghostedDate = 0L;
    
    /**
     * Sets the date on which the plugin was ghosted.
     * It is expected that this date will be milliseconds since epoch.
     * The getter takes no args and just returns the date. 
     * @param ghostedDate
     */
    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }
    
    /**
     * Epoch long of the date on which this plugin was ghosted in milliseconds.
     * If the plugin has not ever been ghosted, then this will be 0L.
     * {@link #isGhosted()} is an interpreted convenience method.
     * @return Epoch long of the date on which this plugin was ghosted in milliseconds.
     */
    public long getGhostedDate() {
        return ghostedDate;
    }
    
    /**
     * Whether this plugin is ghosted, i.e. has a non-zero ghosted date.
     * @return true if ghosted
     */
    public boolean isGhosted() {
        return ghostedDate != 0L;
    }
    
    /**
     * @return whether the plugin is deletable
     */
    public boolean isDeletable() {
        // Plugins whose id starts with "com.torrotix." are not deletable. A null pluginId throws
        // a NullPointerException here.
        return !this.getPluginId().startsWith("com.torrotix.");
    }
    
    /**
     * @return the plugin zip file
     */
    public File getPluginZip() {
        File result = null;
        try {
            File baseDir = getPluginDir();
            String pluginFileName = getPluginFileName(pluginId, pluginVersion);
            result = new File(baseDir, pluginFileName);
            
            // This method throws when the file is missing rather than returning null.
            // pluginFilesExist is the non-throwing check.
            if (!result.exists()) {
                throw new RuntimeException("Plugin file not found at " + result.getCanonicalPath());
            }
            
            return result;               
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to find plugin file for " + this, e);
        }
    }
    
    /**
     * @return true if the plugin zip file exists
     */
    public boolean pluginFilesExist() {
        File baseDir;
        
        try {
            baseDir = getPluginDir();
        }
        catch (IOException e) {
            // Failure to resolve the directory is logged and reported as "no files" rather than
            // thrown.
            log.error("Exception loading plugin directory", e);
            return false;
        }

        String pluginFileName = getPluginFileName(pluginId, pluginVersion);
        File pluginFile = new File(baseDir, pluginFileName);
		
        return pluginFile.exists();
    }
}
