/*
 * Drives ResourceInventoryUpdater against an in-memory Derby database whose tables Hibernate
 * builds from the four inventory entry classes. A dynamic proxy registered as InventoryFactory in
 * the ServiceRegistry answers the factory calls the updater makes with HQL on the TxManager
 * session. Each deploy therefore runs updater, proxy and database inside one transaction. Rows are
 * never removed: replacing a version sets ghostedDate on the old row, and the proxy's queries
 * treat ghostedDate 0 as live. Both tests share the database, so each one uses fresh random ids.
 */
package com.torrotix.air.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.persistence.hibernate.TxManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource inventory records the versions deployed to resources, in the database.
 */
public class ResourceInventoryTest {

    private static SessionFactory sessionFactory;
    private static TxManager txman;

    /**
     * The part of the server's inventory factory that the resource updater uses, over HQL; the
     * server's own factory needs the whole deploy model.
     */
    static class ResourceEntries implements InvocationHandler {
        /**
         * Dispatches on the method name alone, and any other method, toString and hashCode
         * included, throws UnsupportedOperationException naming it.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Uses the session of the transaction the caller opened, so the proxy must be reached
            // between txman.begin and txman.end, as deploy does.
            Session session = txman.getSession();
            String name = method.getName();
            if (name.equals("offerResourceInventoryUpdater")) {
                return args[0];
            }
            if (name.equals("createResourceEntry")) {
                ResourceInventoryEntry entry = new ResourceInventoryEntry((String) args[0], (String) args[1],
                    (String) args[2], (String) args[3], (String) args[4]);
                session.save(entry);
                return entry;
            }
            if (name.equals("getResourceEntry")) {
                // Matches live rows on resource, version and status only, and the component is not
                // compared, so the same resource and version finds one row whichever component is
                // asked for.
                return session.createQuery("from ResourceInventoryEntry e where e.resourceId = ? and e.versionId = ?"
                    + " and e.status = ? and e.ghostedDate = 0").setString(0, (String) args[0])
                    .setString(1, (String) args[1]).setString(2, (String) args[2]).uniqueResult();
            }
            if (name.equals("deleteResourceEntries")) {
                Query query = session.createQuery("from ResourceInventoryEntry e where e.resourceId = ?"
                    + " and e.componentId = ? and e.status = ? and e.ghostedDate = 0");
                // Marks each live matching row with the current time instead of deleting it, so
                // the row stays in the table and sorts ahead of live rows by ghostedDate.
                for (Object entry : query.setString(0, (String) args[0]).setString(1, (String) args[1])
                        .setString(2, (String) args[2]).list()) {
                    ((ResourceInventoryEntry) entry).setGhostedDate(System.currentTimeMillis());
                }
                return null;
            }
            throw new UnsupportedOperationException(name);
        }
    }

    @BeforeClass
    public static void setUp() {
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
        Configuration config = new Configuration();
        config.addAnnotatedClass(ResourceInventoryEntry.class);
        config.addAnnotatedClass(DesiredInventoryEntry.class);
        config.addAnnotatedClass(EnvironmentPropertyInventoryEntry.class);
        config.addAnnotatedClass(ResourceConfigInventoryEntry.class);
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        config.setProperty("hibernate.connection.url", "jdbc:derby:memory:inventorytest;create=true");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        // With create, the schema is dropped and rebuilt when the factory is built, which happens
        // once for the whole class.
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        sessionFactory = config.buildSessionFactory();
        txman = new TxManager(sessionFactory);
        // The proxy implements InventoryFactory alone and hands every call to ResourceEntries.
        ServiceRegistry.getInstance().registerService(InventoryFactory.class, (InventoryFactory) Proxy
            .newProxyInstance(InventoryFactory.class.getClassLoader(), new Class<?>[] { InventoryFactory.class },
                new ResourceEntries()));
    }

    @AfterClass
    public static void tearDown() {
        sessionFactory.close();
    }

    private static ResourceInventoryEntry deploy(UUID resource, UUID component, UUID version, boolean unique) {
        // Each deploy is its own committed transaction, so the second deploy sees the row written
        // by the first.
        txman.begin();
        try {
            ResourceInventoryUpdater updater = InventoryService.getInstance().getResourceInventoryUpdater();
            ResourceInventoryEntry result = unique
                ? updater.addUniqueEntry(resource, component, version, "Active", UUID.randomUUID())
                : updater.addEntry(resource, component, version, "Active", UUID.randomUUID());
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

    /**
     * @return the entries of the resource, ghosted ones first
     */
    @SuppressWarnings("unchecked")
    private static List<ResourceInventoryEntry> entries(UUID resource) {
        txman.begin();
        try {
            // Live rows have ghostedDate 0 and ghosted rows a positive time, so a descending sort
            // puts, for example, a row ghosted at any time above 0 before a live one.
            return txman.getSession().createQuery("from ResourceInventoryEntry e where e.resourceId = ?"
                + " order by e.ghostedDate desc").setString(0, resource.toString()).list();
        }
        finally {
            txman.end();
        }
    }

    @Test
    public void deployedVersionReplacesEarlierOneOnResource() {
        UUID resource = UUID.randomUUID();
        UUID component = UUID.randomUUID();
        UUID version1 = UUID.randomUUID();
        UUID version2 = UUID.randomUUID();

        // Both deploys use addUniqueEntry with the same component, so the second one ghosts
        // version1's live row and adds a new live row for version2.
        deploy(resource, component, version1, true);
        deploy(resource, component, version2, true);

        List<ResourceInventoryEntry> entries = entries(resource);
        assertEquals(2, entries.size());
        assertEquals(version1, entries.get(0).getVersionUuid());
        assertTrue(entries.get(0).isDeleted());
        assertEquals(version2, entries.get(1).getVersionUuid());
        assertEquals(component, entries.get(1).getComponentUuid());
        assertEquals(0L, entries.get(1).getGhostedDate());
    }

    @Test
    public void sameVersionAddedTwiceIsRecordedOnce() {
        UUID resource = UUID.randomUUID();
        UUID version = UUID.randomUUID();

        // Each call passes a different random component, yet the second returns the first row,
        // because the lookup compares resource, version and the status "Active" only.
        ResourceInventoryEntry first = deploy(resource, UUID.randomUUID(), version, false);
        ResourceInventoryEntry second = deploy(resource, UUID.randomUUID(), version, false);

        assertEquals(first.getId(), second.getId());
        assertEquals(1, entries(resource).size());
    }
}
