/*
 * Grants one role to one group within one team space. The table rejects a second row for the same
 * group, role and team space. All three associations are required, and they are fixed once built
 * because their setters are private. compareTo orders grants by their generated identifiers, not
 * by any of the linked objects.
 */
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
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_group_role_on_team", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "sec_group_id", "sec_role_id",
                "sec_team_space_id" }) })
public class GroupRoleForTeam
extends AbstractEntity<String>
implements Comparable<GroupRoleForTeam> {

    // Attributes ============================================================
    private static final long serialVersionUID = -1634608162196657699L;

    @Id
    @NotNull
    @Column(name="id")
    private String id;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_group_id")
    private Group group;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_role_id")
    private Role role;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_team_space_id")
    private TeamSpace teamSpace;

    // Constructors ==========================================================

    private GroupRoleForTeam() {
        // The identifier is generated before any association is set, so it exists before the row
        // is ever saved.
        this.id = IDGenerator.createID().toString();
    }

    // Null arguments are accepted here. The NotNull constraints reject them only when the entity
    // is validated.
    public GroupRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        this();

        this.group = group;
        this.role = role;
        this.teamSpace = teamSpace;
    }

    // Getters / Setters =====================================================

    @Override
    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public Group getGroup() {
        return group;
    }

    private void setGroup(Group group) {
        this.group = group;
    }

    public Role getRole() {
        return role;
    }

    private void setRole(Role role) {
        this.role = role;
    }

    public TeamSpace getTeamSpace() {
        return teamSpace;
    }

    private void setTeamSpace(TeamSpace teamSpace) {
        this.teamSpace = teamSpace;
    }


    // Compare ===============================================================

    @Override
    public int compareTo(GroupRoleForTeam other) {
        // Identifier strings are compared lexicographically, so "a1" sorts before "b0" whatever
        // group, role or team each grant holds. Two grants compare as 0 only when their ids are
        // equal.
        return this.getId().compareTo(other.getId());
    }
}
