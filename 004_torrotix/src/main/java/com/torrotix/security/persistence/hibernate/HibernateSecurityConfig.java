/*
 * Wires the security module to Hibernate through one shared instance: it registers the security
 * entity classes on a Hibernate Configuration and installs Hibernate-backed factories into the
 * global SecurityConfiguration. It also holds a SessionLookup and a TxManager that callers store
 * and read through setters and getters. Nothing here reads them, so they must be set before any
 * code asks for them. configurePersistentClasses has to run on a Configuration before that
 * Configuration builds its session factory, or these classes are not mapped there.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;

import org.hibernate.cfg.Configuration;

public class HibernateSecurityConfig {
    /**
     * Created when the class loads. The field and getInstance return the same object, so a session
     * lookup or transaction manager set through either one is seen by every caller.
     */
    public static final HibernateSecurityConfig instance =
                                             new HibernateSecurityConfig();

    public static HibernateSecurityConfig getInstance() {
        return HibernateSecurityConfig.instance;
    }

    /**
     * Null until setSessionLookup is called, and getSessionLookup returns null before then.
     */
    private SessionLookup sessionLookup;
    /**
     * Null until setTxManager is called, and getTxManager returns null before then.
     */
    private TxManager txManager;

    public SessionLookup getSessionLookup() {
        return this.sessionLookup;
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }

    public TxManager getTxManager() {
        return this.txManager;
    }

    public void setTxManager(TxManager txManager) {
        this.txManager = txManager;
    }

    /**
     * Registers each annotated security class on the given Configuration, one call per class,
     * including two classes from the token subpackage. A class left out of this list is not mapped
     * by Hibernate, so queries or saves on it through a session built from this Configuration
     * would fail.
     */
    public void configurePersistentClasses(Configuration hibernateConfig) {
        hibernateConfig.addAnnotatedClass(com.torrotix.security.Action.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.AuthenticationRealm.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.AuthenticationRealmProperty.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.AuthenticationRealmPropertyId.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.AuthorizationRealm.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.AuthorizationRealmProperty.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.AuthorizationRealmPropertyId.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.AuthToken.class);
        hibernateConfig.addAnnotatedClass(
            com.torrotix.security.token.AuthTokenRestriction.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.Group.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.GroupMapper.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.GroupMapping.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.GroupRoleForTeam.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.SecurityResourceRole.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.RclLicenseType.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.ResourceForTeam.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.Role.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.RoleAction.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.TeamSpace.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.SecurityUser.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.SecurityUserProperty.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.SecurityResource.class);
        hibernateConfig.addAnnotatedClass(
                com.torrotix.security.SecurityResourceType.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.UserRoleForTeam.class);
        hibernateConfig.addAnnotatedClass(com.torrotix.security.token.VerbToUrl.class);
    }

    /**
     * Hands a newly created Hibernate-backed factory to each of thirteen setters on the
     * SecurityConfiguration singleton. Each call builds new factory objects rather than reusing
     * earlier ones.
     */
    public void configureStandardFactories() {
        SecurityConfiguration config = SecurityConfiguration.getInstance();

        config.setActionFactory(new HibernateActionFactory());
        config.setAuthenticationRealmFactory(new HibernateAuthenticationRealmFactory());
        config.setAuthorizationRealmFactory(new HibernateAuthorizationRealmFactory());
        config.setEventFactory(new HibernateEventFactory());
        config.setGroupFactory(new HibernateGroupFactory());
        config.setGroupMapperFactory(new HibernateGroupMapperFactory());
        config.setLicenseFactory(new HibernateLicenseTypeFactory());
        config.setResourceFactory(new HibernateResourceFactory());
        config.setResourceRoleFactory(new HibernateResourceRoleFactory());
        config.setResourceTypeFactory(new HibernateResourceTypeFactory());
        config.setRoleFactory(new HibernateRoleFactory());
        config.setTeamFactory(new HibernateTeamFactory());
        config.setUserFactory(new HibernateUserFactory());
    }
}
