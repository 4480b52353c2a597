package com.torrotix.air.vc;

import java.io.Serializable;

/**
 * An object kept in versioned configuration. Its {@link PersistenceData} holds its path, the
 * version it was read at and whether it has unsaved changes; its XMLVCHelper turns it to and
 * from the XML that each version stores.
 */
public interface Persistent extends Serializable {

    public PersistenceData getPersistenceData();
}
