/*
 * Describes a tree of resources, typed by its own implementing class T, so getParent and the child
 * methods return that same concrete type.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;

import java.util.Collection;
import java.util.List;

/**
 * The base interface for resource.
 */
public interface ResourceBase<T extends ResourceBase<T>> {
    
    PropSheet getPropertiesForRole();
    
    PropSheet getPropSheet();
    
    String getName();
    
    String getPath();
    
    String getDescription();
    
    ResourceRole getRole();
    
    T getParent();
    
    Collection<T> createDefaultChildren();
    
    List<T> getChildren();
}
