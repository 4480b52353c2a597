/*
 * Integration tests for property sheets and definitions kept as versioned records in the VC
 * repository. setUp builds a Hibernate configuration from the VC entity classes and the property
 * classes and creates the schema in a fresh in-memory database. It then wires a repository and a
 * session lookup into the shared PropertyConfiguration singleton. Every test writes inside
 * inTransaction and reads back in a later one, so values come from committed versions, and Handle
 * version -1 is used to read the latest version. tearDown clears the extra singleton hooks that
 * one test installs and closes the session factory.
 */
package com.torrotix.air.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefDeletedListener;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.CommitLock;
import com.torrotix.air.vc.CommitPathEntry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.LatestVersionEntry;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.Transaction;
import com.torrotix.air.vc.VCConfiguration;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Versioned sheets and definitions kept through the versioned configuration on an in-memory
 * Derby database.
 */
public class VersionedPropSheetTest {

    /**
     * JUnit makes a new instance for each test, so the counter is static. It gives each setUp a
     * database name not used before in this JVM, such as proptest0 and then proptest1, so every
     * test starts on its own empty store.
     */
    private static int databaseCount = 0;

    private SessionFactory sessionFactory;
    private TxManager txManager;

    @Before
    public void setUp() {
        Configuration config = new Configuration();
        config.addAnnotatedClass(Commit.class);
        config.addAnnotatedClass(CommitPathEntry.class);
        config.addAnnotatedClass(LatestVersionEntry.class);
        config.addAnnotatedClass(PersistentRecord.class);
        config.addAnnotatedClass(CommitLock.class);
        config.addAnnotatedClass(RecordMetadata.class);
        config.addAnnotatedClass(GenericRecordMetadata.class);
        config.addAnnotatedClass(RecordMetadataGeneratorState.class);
        // The property classes join the same configuration, so hbm2ddl creates their tables next
        // to the VC tables in one schema.
        PropertyConfiguration.configurePersistentClasses(config);
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        config.setProperty("hibernate.connection.url",
                "jdbc:derby:memory:proptest" + (databaseCount++) + ";create=true");
        // With "create", the tables are built when the session factory starts, so each test begins
        // with empty tables.
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        sessionFactory = config.buildSessionFactory();
        txManager = new TxManager(sessionFactory);

        // The helpers and standard factories must be registered before the repository is used.
        // Without the factories, PropSheetFactoryRegistry.getFactory() would have nothing to hand
        // the tests.
        VCHelperRegistry registry = new VCHelperRegistry();
        PropertyConfiguration.configureVCHelperRegistry(registry);
        PropertyConfiguration.configureStandardFactories();
        PropertyConfiguration.getInstance().setRepository(new Repository(txManager, registry, new TestVCConfiguration()));
        // The property code gets the Hibernate session of txManager's current transaction, so its
        // reads and writes share the transaction that inTransaction opens and commits.
        PropertyConfiguration.getInstance().setSessionLookup(new SessionLookup() {
            @Override
            public org.hibernate.Session getSession() {
                return txManager.getSession();
            }
        });
    }

    @After
    public void tearDown() {
        // PropertyConfiguration is shared by all tests. Clearing the event sender and sheet lookup
        // keeps the ones installed by the definition-removal test from reaching later tests.
        PropertyConfiguration.getInstance().setEventSender(null);
        PropertyConfiguration.getInstance().setPropSheetLookup(null);
        sessionFactory.close();
    }

    /**
     * Opens the database transaction first and the VC session inside it. The VC commit is made
     * under user "admin" before the database transaction is committed. If work throws, neither
     * commit runs, and the finally block still closes the session and ends the database
     * transaction.
     */
    private void inTransaction(Runnable work) {
        txManager.begin();
        Session session = PropertyConfiguration.getInstance().getRepository().createSession();
        try {
            Transaction tx = session.beginTransaction();
            work.run();
            tx.commitAndEnd("admin");
            txManager.commit();
        }
        finally {
            session.close();
            txManager.end();
        }
    }

    @Test
    public void valueSetOnSheetIsReadBackOverridingTemplateAndDefault() {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                // The definition is created as a versioned record at its own path, and each
                // PropDef added to it becomes part of what is committed.
                PropSheetDef def = PropSheetDefFactoryRegistry.getFactory()
                        .createVersionedPropSheetDef("components/c1/environmentPropSheetDef", null, "env");
                def.createPropDef(PropDef.PropDefType.TEXT, "port").setDefaultValue("80");
                PropSheet template = PropSheetFactoryRegistry.getFactory()
                        .createVersionedPropSheet("templates/t1/propSheet", null, "template");
                template.setPropValue("host", "template-host");
                template.setPropValue("region", "eu");
                PropSheet sheet = PropSheetFactoryRegistry.getFactory()
                        .createVersionedPropSheet("environments/e1/propSheet", null, "env");
                sheet.setPropSheetDef(def);
                sheet.setTemplate(template);
                // The sheet's own host overrides the template's host, while region exists only in
                // the template.
                sheet.setPropValue("host", "own-host");
            }
        });

        // The array lets the anonymous Runnable hand its reads out, so the assertions run after
        // the read transaction has closed.
        final String[] read = new String[3];
        inTransaction(new Runnable() {
            @Override
            public void run() {
                // Version -1 in the Handle asks for the latest committed version of the path.
                PropSheet sheet = PropSheetFactoryRegistry.getFactory()
                        .getPropSheetForHandle(new Handle("environments/e1/propSheet", Integer.valueOf(-1)));
                read[0] = sheet.getPropValue("host");
                read[1] = sheet.getPropValue("region");
                read[2] = sheet.getPropValue("port");
            }
        });
        // The three reads trace the lookup order: host comes from the sheet itself, region falls
        // through to the template, and port falls through to the definition's default "80".
        assertEquals("own-host", read[0]);
        assertEquals("eu", read[1]);
        assertEquals("80", read[2]);
    }

    @Test
    public void lockedSheetKeepsTheDefinitionVersionItWasLockedAt() {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                PropSheetDef def = PropSheetDefFactoryRegistry.getFactory()
                        .createVersionedPropSheetDef("components/c1/versionPropSheetDef", null, "ver");
                def.createPropDef(PropDef.PropDefType.TEXT, "build").setDefaultValue("1");
            }
        });
        inTransaction(new Runnable() {
            @Override
            public void run() {
                PropSheetDef def = latestDef("components/c1/versionPropSheetDef");
                PropSheet sheet = PropSheetFactoryRegistry.getFactory()
                        .createVersionedPropSheet("components/c1/versions/v1/propSheet", null, "ver");
                // The second argument true locks the sheet to the definition version current at
                // this commit, in which build defaults to "1".
                sheet.setPropSheetDef(def, true);
            }
        });
        inTransaction(new Runnable() {
            @Override
            public void run() {
                // A later commit changes the latest definition's default to "2".
                latestDef("components/c1/versionPropSheetDef").getPropDef("build").setDefaultValue("2");
            }
        });

        final Object[] read = new Object[2];
        inTransaction(new Runnable() {
            @Override
            public void run() {
                PropSheet sheet = PropSheetFactoryRegistry.getFactory()
                        .getPropSheetForHandle(new Handle("components/c1/versions/v1/propSheet", Integer.valueOf(-1)));
                read[0] = Boolean.valueOf(sheet.isLockedVersion());
                read[1] = sheet.getPropValue("build");
            }
        });
        assertTrue((Boolean) read[0]);
        // The locked sheet still reads "1" from the definition version it was locked at, not "2"
        // from the latest.
        assertEquals("1", read[1]);
    }

    @Test
    public void removingADefinitionRemovesItsValuesFromTheSheetsMadeFromIt() {
        inTransaction(new Runnable() {
            @Override
            public void run() {
                PropSheetDef def = PropSheetDefFactoryRegistry.getFactory()
                        .createVersionedPropSheetDef("components/c1/environmentPropSheetDef", null, "env");
                def.createPropDef(PropDef.PropDefType.TEXT, "obsolete");
                PropSheet sheet = PropSheetFactoryRegistry.getFactory()
                        .createVersionedPropSheet("environments/e1/propSheet", null, "env");
                sheet.setPropSheetDef(def);
                sheet.setPropValue("obsolete", "x");
                sheet.setPropValue("kept", "y");
            }
        });
        // The event sender calls the listener directly, so the deletion event is handled on the
        // same thread while the removing transaction is still open.
        final PropDefDeletedListener listener = new PropDefDeletedListener();
        PropertyConfiguration.getInstance().setEventSender(new EventSender() {
            @Override
            public void sendEvent(Event event) {
                listener.handleEvent(event);
            }
        });
        // The lookup ignores its argument and returns the single sheet at
        // environments/e1/propSheet for any definition.
        PropertyConfiguration.getInstance().setPropSheetLookup(new PropSheetLookup() {
            @Override
            public Set<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef) {
                return new HashSet<PropSheet>(PropSheetFactoryRegistry.getFactory().getPropSheetsForPaths(
                        Collections.singletonList("environments/e1/propSheet"), true));
            }
        });
        inTransaction(new Runnable() {
            @Override
            public void run() {
                PropSheetDef def = latestDef("components/c1/environmentPropSheetDef");
                // The removal runs in its own transaction, after the listener and lookup are
                // installed, so the deletion event reaches the sheet.
                def.removePropDef(def.getPropDef("obsolete"));
            }
        });

        final List<?>[] names = new List<?>[1];
        inTransaction(new Runnable() {
            @Override
            public void run() {
                names[0] = PropSheetFactoryRegistry.getFactory()
                        .getPropSheetForHandle(new Handle("environments/e1/propSheet", Integer.valueOf(-1)))
                        .getPropValueNames();
            }
        });
        // obsolete is dropped together with its definition, while kept, which never had a
        // definition, stays on the sheet.
        assertFalse(names[0].contains("obsolete"));
        assertTrue(names[0].contains("kept"));
    }

    @Test
    public void missingHandleReadsAsNull() {
        // A handle to a path that was never saved must read as null rather than throw.
        final Object[] read = new Object[1];
        inTransaction(new Runnable() {
            @Override
            public void run() {
                read[0] = PropSheetFactoryRegistry.getFactory()
                        .getPropSheetForHandle(new Handle("environments/none/propSheet", Integer.valueOf(-1)));
            }
        });
        assertNull(read[0]);
    }

    /**
     * Reads the latest committed version of the definition at path, using version -1.
     */
    private static PropSheetDef latestDef(String path) {
        return PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(new Handle(path, Integer.valueOf(-1)));
    }

    /**
     * Keeps the repository minimal: admin security does nothing and no metadata generators are
     * supplied, since these tests query no metadata.
     */
    private static class TestVCConfiguration extends VCConfiguration {
        @Override
        public void setAdminSecurity() {
        }

        @Override
        public List<RecordMetadataGenerator> getMetadataGenerators() {
            return Collections.emptyList();
        }

        @Override
        public List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators() {
            return Collections.emptyList();
        }

        @Override
        public List<RecordMetadataGenerator> getPostStartMetadataGenerators() {
            return Collections.emptyList();
        }

        @Override
        public int getMaxSessionSize() {
            return 0;
        }
    }
}
