/*
 * Base for tasks that return a PropSheetDef when called, holding the Component they work from;
 * subclasses supply call.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.concurrent.Callable;

public abstract class ComponentPropSheetDefRetriever implements Callable<PropSheetDef> {
    private Component component;

    /**
     * set the component to be used here
     */
    protected void setComponent(Component component) {
        // Must be set before call runs if the subclass uses getComponent, which otherwise returns
        // null.
        this.component = component;
    }
    
    protected Component getComponent() {
        return component;
    }
}
