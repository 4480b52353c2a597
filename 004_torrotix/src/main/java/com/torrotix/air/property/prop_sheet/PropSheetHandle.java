/*
 * Wraps a version-control Handle so a reference to a property sheet can be serialized and
 * compared; its equality, hash and text all come from the wrapped handle.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.vc.Handle;

import java.io.Serializable;

/**
 * Names a versioned property sheet by its handle.
 */
public class PropSheetHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Handle handle;

    public PropSheetHandle(Handle handle) {
        this.handle = handle;
    }

    public Handle getHandle() {
        return handle;
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal exactly when their handles are equal, which keeps this consistent
        // with hashCode below.
        return obj instanceof PropSheetHandle && handle.equals(((PropSheetHandle) obj).handle);
    }

    @Override
    public int hashCode() {
        return handle.hashCode();
    }

    @Override
    public String toString() {
        return handle.toString();
    }
}
