package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Stores an association between a person, a team, and a permission role.
 * 
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "securityServerCache")
@Entity
@Table(name = "sec_user_role_on_team",
        uniqueConstraints = {
            @UniqueConstraint(columnNames = { 
                    "sec_user_id", "sec_role_id", "sec_team_space_id" })
            }
)
public class UserRoleForTeam
        extends AbstractEntity<String>
        implements Comparable<UserRoleForTeam> {

    private static final long serialVersionUID = 2170465844622380405L;

    // The id is a generated string set in every constructor, so a new association has its key
    // before it is first saved.
    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne
    @JoinColumn(name = "sec_user_id")
    private SecurityUser user;

    @ManyToOne
    @JoinColumn(name = "sec_role_id")
    private Role role;

    // User, role and team together form the table's unique constraint, so one person can hold a
    // given role on a given team only once.
    @ManyToOne
    @JoinColumn(name = "sec_team_space_id")
    private TeamSpace teamSpace;

    // Default constructor for Hibernate
    @SuppressWarnings("unused")
    private UserRoleForTeam() {
        // Hibernate creates instances through this constructor and then writes the stored id over
        // this fresh one when it loads a row.
        this.id = IDGenerator.createID().toString();
    }
    
    /**
     * Constructor.
     * 
     * @param user
     *          SecurityUser for who applies.
     * @param role
     *          Role for permission set.
     * @param teamSpace
     *          TeamSpace for resource applicability.
     */
    public UserRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        this.id = IDGenerator.createID().toString();
        this.user = user;
        this.role = role;
        this.teamSpace = teamSpace;
    }
    
    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    @SuppressWarnings("unused")
    private void setId(String id) {
        this.id = id;
    }

    /**
     * @return the user
     */
    public SecurityUser getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    @SuppressWarnings("unused")
    private void setUser(SecurityUser user) {
        this.user = user;
    }

    /**
     * @return the role
     */
    public Role getRole() {
        return role;
    }

    /**
     * @param role the role to set
     */
    @SuppressWarnings("unused")
    private void setRole(Role role) {
        this.role = role;
    }

    /**
     * @return the teamSpace
     */
    public TeamSpace getTeamSpace() {
        return teamSpace;
    }

    /**
     * @param teamSpace the teamSpace to set
     */
    @SuppressWarnings("unused")
    private void setTeamSpace(TeamSpace teamSpace) {
        this.teamSpace = teamSpace;
    }

    // Ordering uses only the generated id, so sorted associations follow id order, not user, role
    // or team.
    @Override
    public int compareTo(UserRoleForTeam o) {
        return this.getId().compareTo(o.getId());
    }
}
