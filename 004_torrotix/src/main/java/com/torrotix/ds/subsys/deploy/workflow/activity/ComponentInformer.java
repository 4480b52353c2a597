package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;

import java.util.List;

/**
 * Chooses the components, and each component's process, to run for an application. Callers ask
 * canInformForMultipleComponents before relying on more than one component.
 */
public interface ComponentInformer {
    /**
     * Gets a list of the available components.
     *
     * @return A list of the available components as determined by this informer.
     */
    List<Component> getAvailableComponents(Application application);

    /**
     * Gets the component process to run for the supplied component.
     *
     * @param component The component for whom we want to lookup the corresponding component process to run.
     * @return The component process to run for the supplied component.
     */
    ComponentProcess getComponentProcessForComponent(Component component);

    /**
     * Indicates whether this informer is capable of informing for multiple components.
     *
     * @return True if this informer is capable of informing for multiple components, otherwise false.
     */
    boolean canInformForMultipleComponents();
}
