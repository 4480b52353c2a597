/*
 * Sets up the security layer once on an in-memory Derby database. HibernateSecurityConfig's
 * persistent classes define the schema, and its standard factories get the shared TxManager plus a
 * SessionLookup that returns that manager's current session. SecurityConfiguration's UserLookup
 * returns the static currentUser field, so a test sets that field to choose whom Authority checks.
 * Each test runs inside a single transaction: @Before opens it with forceBegin and creates a fresh
 * pair of realms, and @After ends it with forceEnd without committing. Work that must be seen by
 * later lookups in the same test is made visible by flushing.
 */
package com.torrotix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.persistence.hibernate.HibernateAuthTokenFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.Arrays;
import java.util.Collections;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security layer on an embedded Derby database: users of an internal realm, auth tokens and
 * role actions, through the Hibernate factories that the server installs.
 */
public class SecurityLayerTest {

    private static SessionFactory sessionFactory;
    private static TxManager txman;
    /**
     * The field is static because the UserLookup made in static setup reads it; it is reset to
     * null before and after each test so no user carries over.
     */
    private static SecurityUser currentUser;

    private AuthenticationRealm realm;

    @BeforeClass
    public static void setUpSecurity() {
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
        Configuration config = new Configuration();
        HibernateSecurityConfig.getInstance().configurePersistentClasses(config);
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        config.setProperty("hibernate.connection.url", "jdbc:derby:memory:securitylayertest;create=true");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        config.setProperty("hibernate.cache.use_second_level_cache", "false");
        sessionFactory = config.buildSessionFactory();
        txman = new TxManager(sessionFactory);

        HibernateSecurityConfig.getInstance().setTxManager(txman);
        HibernateSecurityConfig.getInstance().setSessionLookup(new SessionLookup() {
            @Override
            public Session getSession() {
                // Every factory call gets the session of the transaction open on this thread,
                // which is the one createRealm opened.
                return txman.getSession();
            }
        });
        HibernateSecurityConfig.getInstance().configureStandardFactories();
        SecurityConfiguration.getInstance().setUserLookup(new UserLookup() {
            @Override
            public SecurityUser getCurrentUser() {
                return currentUser;
            }
        });
    }

    @AfterClass
    public static void closeSessionFactory() {
        sessionFactory.close();
    }

    @Before
    public void createRealm() {
        currentUser = null;
        // The realm factories below work through txman's session, so the transaction has to be
        // open before they are called.
        txman.forceBegin();
        // The nanoTime suffix gives each test's realms names that differ from those of earlier
        // tests in the same database.
        AuthorizationRealm authorizationRealm = SecurityConfiguration.getAuthorizationRealmFactory()
                .createAuthorizationRealm("Internal Groups " + System.nanoTime(),
                        InternalAuthorizationModule.class.getName());
        // Users in the tests are created in this authentication realm, which is tied to the
        // authorization realm made just above.
        realm = SecurityConfiguration.getAuthenticationRealmFactory().createAuthenticationRealm(
                "Internal Security " + System.nanoTime(), "InternalLoginModule",
                Collections.singleton(authorizationRealm));
    }

    @After
    public void endTransaction() {
        currentUser = null;
        txman.forceEnd();
    }

    @Test
    public void internalUserLogsInOnlyWithItsPassword() throws Exception {
        SecurityConfiguration.getUserFactory().createUser(realm, "alice", "right-password");
        txman.getSession().flush();
        // Flushing writes the user, and clearing the session makes the lookups below read it back
        // from the database rather than from the session.
        txman.getSession().clear();

        SecurityUser user = SecurityConfiguration.getUserFactory()
                .getUserByNameAndPassword(realm, "alice", "right-password");
        assertEquals("alice", user.getName());
        assertNull(SecurityConfiguration.getUserFactory()
                .getUserByNameAndPassword(realm, "alice", "wrong-password"));
        // An empty password is refused just like a wrong one.
        assertNull(SecurityConfiguration.getUserFactory()
                .getUserByNameAndPassword(realm, "alice", ""));
    }

    @Test
    public void authTokenWorksUntilRemoved() throws Exception {
        SecurityUser user = SecurityConfiguration.getUserFactory().createUser(realm, "bob", "pw");
        HibernateAuthTokenFactory tokens = new HibernateAuthTokenFactory();
        // The expiry is 3600000 ms, which is one hour after now.
        AuthToken token = tokens.createAuthToken(user, System.currentTimeMillis() + 3600000L,
                "test token", null, null);
        String tokenValue = token.getToken();
        // Flushing stores the token, so the lookup by its value finds the stored row.
        txman.getSession().flush();

        assertEquals(user, tokens.getAuthTokenByToken(tokenValue).getUser());

        tokens.deleteAuthToken(token);
        txman.getSession().flush();
        // After the delete is flushed, looking up the same token value returns null.
        assertNull(tokens.getAuthTokenByToken(tokenValue));
    }

    @Test
    public void actionIsRefusedWithoutARoleThatHoldsIt() throws Exception {
        SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory()
                .createResourceType("Widget");
        Action run = SecurityConfiguration.getActionFactory().createAction(type, "Run");
        Role runner = SecurityConfiguration.getRoleFactory().createRole("Runner");
        Role viewer = SecurityConfiguration.getRoleFactory().createRole("Viewer");
        runner.addAction(run, null);
        TeamSpace team = SecurityConfiguration.getTeamFactory().createTeam("Widget Team");
        final SecurityResource widget = SecurityConfiguration.getResourceFactory()
                .createResource(type, "widget-1");
        team.addResource(null, widget);

        SecurityUser allowed = SecurityConfiguration.getUserFactory().createUser(realm, "carol", "pw");
        SecurityUser refused = SecurityConfiguration.getUserFactory().createUser(realm, "dave", "pw");
        // carol is in Runner, which holds Run; dave is in Viewer, which holds no actions.
        team.addUserToRole(allowed, runner);
        team.addUserToRole(refused, viewer);
        txman.getSession().flush();

        // This adapter exposes the widget to Authority, and any attempt to change its id throws.
        Secured secured = new Secured() {
            public SecurityResource getSecurityResource() {
                return widget;
            }
            public SecurityResourceType getResourceType() {
                return widget.getResourceType();
            }
            public String getSecurityResourceId() {
                return widget.getId();
            }
            public void setSecurityResourceId(String id) {
                throw new UnsupportedOperationException();
            }
        };

        currentUser = allowed;
        // Passing means no exception is thrown.
        Authority.getInstance().assertPermission(secured, run);

        // Changing currentUser changes whom Authority checks, because the UserLookup reads this
        // field on every call.
        currentUser = refused;
        assertFalse(Authority.getInstance().hasPermission(secured, run));
        try {
            Authority.getInstance().assertPermission(secured, run);
            fail("a user whose role lacks the action was let through");
        }
        catch (AuthorizationRuntimeException expected) {
            // refused
        }
    }

    @Test
    public void ghostedResourceRoleCannotBeMappedAnymore() throws Exception {
        SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory()
                .createResourceType("Gadget");
        SecurityResourceRole role = SecurityConfiguration.getResourceRoleFactory()
                .createResourceRole(type, "Production");
        SecurityConfiguration.getResourceRoleFactory().deleteResourceRole(role);
        SecurityResource gadget = SecurityConfiguration.getResourceFactory()
                .createResource(type, "gadget-1");
        TeamSpace team = SecurityConfiguration.getTeamFactory().createTeam("Gadget Team");

        // The role object still exists after the delete and reports itself deleted.
        assertTrue(role.isDeleted());
        try {
            team.addResource(role, gadget);
            fail("a deleted resource role was mapped");
        }
        catch (RuntimeException expected) {
            // The refused mapping leaves the gadget in no team.
            assertTrue(gadget.getTeamSpaces().isEmpty());
        }
    }

    @Test
    public void groupMappingOfTheWholeNameIsAppliedOnce() throws Exception {
        GroupMapper mapper = new GroupMapper();
        mapper.addGroupMapping("(.*)", "ldap-$1");
        // "(.*)" matches the whole name and $1 puts it back, so "admins" maps to exactly one
        // group, "ldap-admins", with no second pass of the rule.
        assertEquals(Collections.singletonList("ldap-admins"), Arrays.asList(mapper.map("admins")));
    }
}
