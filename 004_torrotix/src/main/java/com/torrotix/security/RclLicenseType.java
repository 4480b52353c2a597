/*
 * Stores a license type for a feature string, with a flag saying whether it can be reserved. It
 * also works out which of a user's permitted actions the user's requested license does not cover.
 * The only constructor is private.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name = "sec_license_type")
public class RclLicenseType extends AbstractEntity<String> {

    private static final long serialVersionUID = 5213848455014653270L;

    @Id
    @Column(name = "id")
    private String id;
    
    @Basic
    @Column(name = "feature")
    @NotNull
    @Length(min = 1, max = 36)
    private String feature;
    
    /**
     * Stored as a yes_no column through the Hibernate type. New instances start as not reservable.
     */
    @Basic
    @Column(name = "is_reservable")
    @Type(type = "yes_no")
    private boolean reservable;

    /*
     * Constructors
     */
    
    private RclLicenseType() {
        id = IDGenerator.createID().toString();
        reservable = false;
    }
    
    /*
     * Getters and setters
     */
    
    @Override
    public String getId() {
        return this.id;
    }
    
    public String getFeature() {
        return this.feature;
    }
    
    public boolean isReservable() {
        return this.reservable;
    }
    
    /**
     * Checks every action the action factory reports for each of the user's resources. An action
     * is collected when its accepted-license list is non-empty and lacks the requested license;
     * with accepted [A, B] and requested C, it is returned. An action with an empty list is never
     * collected. Duplicates are dropped, and first-seen order is kept.
     */
    public List<Action> getDegradatedActions(SecurityUser user) {
        List<Action> actions = new ArrayList<Action>();
        for (SecurityResource resource: user.getResources()) {
            final List<Action> resourceActions = SecurityConfiguration.getActionFactory().getAllActionsUserHasToResource(user, resource);
            for(Action a: resourceActions) {
                if (!a.getAcceptedLicenses().isEmpty() && !a.getAcceptedLicenses().contains(user.getLicenseTypeRequested())) {
                    if (!actions.contains(a)) {
                        actions.add(a);
                    }
                }
            }
        }
        return actions;
    }

}
