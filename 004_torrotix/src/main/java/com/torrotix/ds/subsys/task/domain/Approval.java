/*
 * Persists an approval, which is a named group of approval tasks started by one user, together
 * with its failure record. Its state is derived from the tasks: the start time is the earliest
 * task start, and it counts as finished only when every task is CLOSED. It counts as failed either
 * through its own flag or when any task has FAILED, and as cancelled when any task is CANCELLED.
 * fail cancels the still-open tasks and then records who failed it, why and when.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name="tsk_approval")
@SuppressWarnings("deprecation")
public class Approval
        extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    // Class to allow for comparison by approval start time (oldest first)
    public static class ApprovalStartDateComparator
            implements Comparator<Approval> {

        /**
         * Orders by earliest task start, with approvals whose start is null placed first; two null
         * starts compare equal.
         */
        @Override
        public int compare(Approval approval1, Approval approval2) {
            int result;
            Long startDate1 = approval1.getDateStarted();
            Long startDate2 = approval2.getDateStarted();
            if (startDate1 == null) {
                result = startDate2 == null ? 0 : -1;
            }
            else if (startDate2 == null) {
                result = 1;
            }
            else {
                result = startDate1.compareTo(startDate2);
            }
            return result;
        }
    }

    //============================================================================================
    // Fields
    //============================================================================================
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;

    @NotNull
    @Column(name="started_by_user_id")
    @Length(min=1, max=64)
    private String startedByUserId;

    /**
     * The property sheet is saved and deleted along with the approval, and its join column is
     * never rewritten by an update.
     */
    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    private PropSheet propSheet = new PropSheet();

    /**
     * Every persistence operation on the approval cascades to its tasks through the join table.
     */
    @ManyToMany
    @Cascade(CascadeType.ALL)
    @JoinTable(name = "tsk_approval_to_task",
               joinColumns = @JoinColumn(name = "approval_id"),
               inverseJoinColumns = @JoinColumn(name = "task_id"))
    private List<ApprovalTask> tasks = new ArrayList<ApprovalTask>();

    @NotNull
    @Type(type = "yes_no")
    @Column(name="failed")
    private Boolean failed = false;
    
    @Column(name="failed_by_user")
    @Length(max = 64)
    private String userId;
    
    @Column(name="failed_comment")
    @Length(max=4000)
    private String comment;

    @Column(name="date_failed")
    private Long dateFailed;

    //============================================================================================
    // Methods
    //============================================================================================
    // Construction
    //----------------------------------------
    /** Constructor for Hibernate */
    private Approval() {
        super();
    }

    /**
     * Constructor
     */
    public Approval(SecurityUser user, String name) {
        // Rejects names containing control characters before anything is stored; the user must be
        // non-null because its id is read.
        Validate.checkStringForControlCharacters(name);
        startedByUserId = user.getId();
        this.name = name;
    }

    //----------------------------------------
    // Accessors
    //----------------------------------------
    @Override
    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public String getStartedByUserId() {
        return startedByUserId;
    }

    public SecurityUser getStartedByUser() {
        SecurityUser result = null;
        if (startedByUserId != null) {
            result = SecurityConfiguration.getUserFactory().getUserById(startedByUserId);
        }
        return result;
    }

    public Long getDateStarted() {

        // Earliest non-null task start, or null if no task has started; for starts 500, null and
        // 300 this yields 300.
        Long dateStarted = null;
        for (Task task : tasks) {
            Long taskStarted = task.getDateStarted();
            if (taskStarted != null && (dateStarted == null || taskStarted < dateStarted)) {
                dateStarted = taskStarted;
            }
        }

        return dateStarted;
    }

    public List<ApprovalTask> getTaskList() {
        // Read-only view, so callers must add tasks through addTask.
        return Collections.unmodifiableList(tasks);
    }

    public void addTask(ApprovalTask task) {
        // Duplicate check uses contains, and so the tasks' equals.
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    public int getClosedTaskCount() {
        int count = 0;
        for (Task task : tasks) {
            if (Task.TaskStatus.CLOSED.equals(task.getStatus())) {
                count++;
            }
        }
        return count;
    }

    public boolean isFinished() {
        // Starts as true, so an approval with no tasks counts as finished.
        boolean result = true;
        for (Task task : tasks) {
            if (!Task.TaskStatus.CLOSED.equals(task.getStatus())) {
                result = false;
                break;
            }
        }
        return result;
    }

    public boolean isFailed() {
        // The stored flag short-circuits the scan; otherwise a single FAILED task is enough to
        // report failure.
        boolean result = failed;
        if(!failed) {
            for (Task task : tasks) {
                if (Task.TaskStatus.FAILED.equals(task.getStatus())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isCancelled() {
        boolean result = false;
        for (Task task : tasks) {
            if (Task.TaskStatus.CANCELLED.equals(task.getStatus())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean userCanRevoke(SecurityUser user) {
        boolean result = false;
        for (Task task : tasks) {
            if (task.canUserModify(user)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void fail(SecurityUser user, String comment) {
        // A finished approval, including one with no tasks, cannot be failed.
        if (isFinished()) {
            throw new IllegalStateException("Cannot fail already completed approval");
        }

        // iterate over the tasks and cancel them
        for (Task task : getTaskList()) {
            // Only OPEN tasks are cancelled; tasks in any other status keep it.
            if (Task.TaskStatus.OPEN.equals(task.getStatus())) {
                task.cancel();
            }
        }

        failApproval(user, comment);
    }
    
    /**
     * Records the failure without touching the tasks, unlike fail; the user must be non-null.
     */
    public void failApproval(SecurityUser user, String comment) {
    	failed = true;
        this.comment = comment;
        this.userId = user.getId();
        // Failure time is stored as milliseconds since the epoch.
        dateFailed = new Date().getTime();
    }

    public String getComment() {
        return comment;
    }

    public String getUserId() {
        return userId;
    }

    public SecurityUser getUser() {
        SecurityUser result = null;
        if (userId != null) {
            result = SecurityConfiguration.getUserFactory().getUserById(userId);
        }
        return result;
    }

    public Long getDateFailed() {
        return dateFailed;
    }

    public PropSheet getPropSheet() {
        return propSheet;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Approval) {
            Approval other = (Approval) obj;
            // Identity rests on the id, which is generated when the object is created.
            result = other.getId().equals(this.getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "#" + getId()
                + " (" + getName() + ")";
    }
}
