/*
 * Hibernate entity for a source configuration plugin, stored in pl_source_config_plugin with at
 * most one row per plugin_id and plugin_version pair and cached read-write in the
 * deployServerCache region. Each instance owns two property sheet definitions, one for component
 * properties and one for import properties. The loader and migrator name these sheets through the
 * setters and fill them through the getters, which return the live sheet objects. A static helper
 * gives the staging directory under the server's getHaDir directory.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.io.IOException;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "pl_source_config_plugin",
    uniqueConstraints=@UniqueConstraint(columnNames={"plugin_id", "plugin_version"}))
public class SourceConfigPlugin extends Plugin {
    private static final long serialVersionUID = 1L;

    // Builds getHaDir/var/plugins/source/stage, creating any missing parent directories, and
    // returns its canonical form. Canonicalizing resolves relative segments and links and can
    // throw IOException.
    public static File getSourceConfigStageDir() throws IOException {
        File pluginDir = new File(ServerLayoutService.getInstance().getHaDir(), "var/plugins/source/stage");
        if(!pluginDir.exists()) {
            pluginDir.mkdirs();
        }
        return pluginDir.getCanonicalFile();
    }
    
    // JPA needs a no-argument constructor for loading existing rows.
    protected SourceConfigPlugin() {
        // no work for existing object loads
    }

    public SourceConfigPlugin(String pluginId, Long pluginVersion) {
        super(pluginId, pluginVersion);
    }
    
    // Cascade ALL saves and deletes this sheet along with the plugin. updatable=false keeps the
    // join column fixed after insert, so the sheet created by this initializer stays the linked
    // one.
    @ManyToOne
    @Cascade({CascadeType.ALL})
    @JoinColumn(name = "comp_prop_sheet_id",  updatable = false)
    final PropSheetDef componentPropSheet = new PropSheetDef();
    
    // Same rules as the component sheet: it cascades with the plugin, and its join column is
    // written only on insert.
    @ManyToOne
    @Cascade({CascadeType.ALL})
    @JoinColumn(name = "import_prop_sheet_id", updatable = false)
    final PropSheetDef importPropSheet = new PropSheetDef();
    
    /**
     * Sets the component prop sheet name.
     */
    public void setComponentPropSheetName(String name) {
        // Renames the owned sheet in place. Migrated component values are looked up by this name,
        // so it has to match the plugin's property group name.
        this.componentPropSheet.setName(name);
    }
    
    /**
     * Sets the import prop sheet name.
     */
    public void setImportPropSheetName(String name) {
        this.importPropSheet.setName(name);
    }
    
    public PropSheetDef getComponentPropSheetDef() {
        return componentPropSheet;
    }
    
    public PropSheetDef getImportPropSheetDef() {
        return importPropSheet;
    }

}
