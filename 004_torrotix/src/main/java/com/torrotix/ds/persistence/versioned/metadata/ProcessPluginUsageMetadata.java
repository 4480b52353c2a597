/*
 * JPA entity, mapped to the ds_plugin_usage_metadata table, that records one use of a plugin
 * command by a process, together with the owning component and component template where there is
 * one. Instances are built through the public constructor and read through getters; the private
 * no-argument constructor is left for the JPA provider.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_plugin_usage_metadata")
public class ProcessPluginUsageMetadata extends RecordMetadata {

    private static final long serialVersionUID = 1L;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "command_id")
    Command command;
    
    @ManyToOne
    @JoinColumn (name="component_id")
    Component component;
    
    /**
     * Hibernate's uuid-char type stores the UUID in its character form; processId below uses the
     * same mapping.
     */
    @Type(type="uuid-char")
    @Column(name = "component_template_id")
    UUID componentTemplateId;
    
    @Column(name = "component_template_name")
    String componentTemplateName;
    
    @NotNull
    @Column(name = "process_name")
    String processName;
    
    @NotNull
    @Type(type="uuid-char")
    @Column(name = "process_id")
    UUID processId;
    
    /**
     * Holds the kind of process; the generator in this package writes COMPONENT or GENERIC here.
     */
    @NotNull
    @Column(name = "process_type")
    String type;
    
    /**
     * Initializes a new, uninitialized instance of {@link ProcessPluginUsageMetadata} for use by
     * JPA provider.
     */
    private ProcessPluginUsageMetadata() {
    
    }
    
    /**
     * Argument order differs from field order: componentTemplateName precedes componentTemplateId,
     * and both it and processName are Strings, so swapping them still compiles.
     */
    public ProcessPluginUsageMetadata(PersistentRecord record, Command command, Component component, 
            String componentTemplateName, UUID componentTemplateId, String processName,
            UUID processId, String type) {
        super(record);
        this.command = command;
        this.processName = processName;
        this.processId = processId;
        this.component = component;
        this.componentTemplateName = componentTemplateName;
        this.componentTemplateId = componentTemplateId;
        this.type = type;
    }
    
    public PersistentRecord getRecord() {
        return this.record;
    }
    
    public Command getCommand() {
        return this.command;
    }
    
    public Component getComponent() {
        return this.component;
    }
    
    public UUID getProcessId() {
        return this.processId;
    }
    
    public String getProcessName() {
        return this.processName;
    }
    
    public UUID getComponentTemplateId() {
        return this.componentTemplateId;
    }

    public String getComponentTemplateName() {
        return this.componentTemplateName;
    }
}
