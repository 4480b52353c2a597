/*
 * Links a task directly to one user or one group, so that member can act on the task without any
 * role mapping. Task.getEligibleUsers resolves these links to the current set of users each time
 * it runs.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Maps a user or a group directly to a task
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "tsk_task_member_map")
public class TaskMemberMapping extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -329482374L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "task_id")
    private Task task;

    /**
     * Set by the user constructor; the group constructor leaves it null.
     */
    @Column(name = "sec_user_id")
    @Length(min = 1, max = 64)
    private String userId;

    @Column(name = "sec_group_id")
    @Length(min = 1, max = 64)
    private String groupId;

    /**
     * Non-public no-arg constructor for hibernate only
     */
    private TaskMemberMapping() {
        // Hibernate overwrites this generated id with the stored one when loading.
        this.id = IDGenerator.createID();
    }

    protected TaskMemberMapping(Task task, SecurityUser user) {
        this();
        this.task = task;
        this.userId = user.getId();
    }

    protected TaskMemberMapping(Task task, Group group) {
        this();
        this.task = task;
        this.groupId = group.getId();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Task getTask() {
        return task;
    }

    public Set<SecurityUser> getEligibleUsers() {
        Set<SecurityUser> result = new HashSet<SecurityUser>();

        // The user id is checked before the group id, so a row with both yields only the user.
        if (userId != null) {
            result.add(SecurityConfiguration.getUserFactory().getUserById(userId));
        }
        else if (groupId != null) {
            Group group = SecurityConfiguration.getGroupFactory().getGroupById(groupId);
            // Group membership is read at call time, so later group changes change eligibility.
            result.addAll(group.getUsers());
        }

        return result;
    }
}
