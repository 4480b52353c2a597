package com.torrotix.air.property;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryImpl;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryImpl;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.persistence.hibernate.SessionLookup;

import org.hibernate.cfg.Configuration;

/**
 * What the property model needs from the application: the Hibernate session of database sheets
 * and definitions, the repository of versioned ones, the lookup of the sheets made from a
 * definition, and where to send the events that keep those sheets in line with their definition.
 */
public class PropertyConfiguration {

    private static final PropertyConfiguration instance = new PropertyConfiguration();

    public static PropertyConfiguration getInstance() {
        return instance;
    }

    /**
     * Registers the database classes of the property model.
     */
    public static void configurePersistentClasses(Configuration configuration) {
        configuration.addAnnotatedClass(PropSheet.class);
        configuration.addAnnotatedClass(PropValue.class);
        configuration.addAnnotatedClass(PropSheetDef.class);
        configuration.addAnnotatedClass(PropDef.class);
        configuration.addAnnotatedClass(PropDefAllowedValue.class);
    }

    /**
     * Uses the standard factories, which work through this configuration's sessions.
     */
    public static void configureStandardFactories() {
        PropSheetFactoryRegistry.setFactory(new PropSheetFactoryImpl());
        PropSheetDefFactoryRegistry.setFactory(new PropSheetDefFactoryImpl());
        PropSheetGroupFactoryRegistry.setFactory(new PropSheetGroupFactory());
    }

    /**
     * Registers the XML helpers of the versioned classes of the property model.
     */
    public static void configureVCHelperRegistry(VCHelperRegistry registry) {
        registry.registerHelper(new PropSheetVCHelper());
        registry.registerHelper(new PropSheetDefVCHelper());
        registry.registerHelper(new PropSheetGroupFactory.PropSheetGroupVCHelper());
    }

    private volatile SessionLookup sessionLookup;
    private volatile Repository repository;
    private volatile PropSheetLookup propSheetLookup;
    private volatile EventSender eventSender;

    private PropertyConfiguration() {
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }

    /**
     * @return the Hibernate session of the current thread
     * @throws IllegalStateException if no session lookup is set
     */
    public org.hibernate.Session getHibernateSession() {
        if (sessionLookup == null) {
            throw new IllegalStateException("No Hibernate session lookup is configured for properties");
        }
        return sessionLookup.getSession();
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * @return the versioned configuration session of the current thread
     * @throws IllegalStateException if there is no repository or the thread has no session
     */
    public Session getVCSession() {
        if (repository == null) {
            throw new IllegalStateException("No versioned configuration repository is configured for properties");
        }
        Session result = repository.getSession();
        if (result == null) {
            throw new IllegalStateException("The thread has no versioned configuration session");
        }
        return result;
    }

    public PropSheetLookup getPropSheetLookup() {
        return propSheetLookup;
    }

    public void setPropSheetLookup(PropSheetLookup propSheetLookup) {
        this.propSheetLookup = propSheetLookup;
    }

    /**
     * @return where definition changes are announced, null if nowhere
     */
    public EventSender getEventSender() {
        return eventSender;
    }

    public void setEventSender(EventSender eventSender) {
        this.eventSender = eventSender;
    }
}
