/*
 * Persists a user task and decides who may act on it. Eligible users are the union of two sources:
 * resource/role mappings, whose users come from team role membership, and direct user or group
 * member mappings. The expected order is construct, open() (sets the start time and sends a
 * created event), then one ending call. close() and fail() check eligibility, record the user and
 * comment, commit the transaction, and resume the workflow using the continuation stored in the
 * property sheet. The property sheet also holds output values, stored under a "p:" prefix.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Tasks are open items that need to be tracked and completed by users
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "tsk_task")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "classname", discriminatorType = DiscriminatorType.STRING)
public class Task extends AbstractEntity<UUID> {
   // Attributes ///////////////////////////////////////////////////////////////
   private static final long serialVersionUID = 6155534141164385597L;

   /**
    * Logger for this class
    */
   private static final Logger log = Logger.getLogger(Task.class);

   /**
    * Task status enumeration
    */
   public enum TaskStatus {
      /**
       * Initial status set by the constructor; open() moves to OPEN, close() to CLOSED, fail() to
       * FAILED and cancel() to CANCELLED.
       */
      CREATED,
      OPEN,
      CLOSED /* ie: completed */,
      FAILED /* ie: completed */,
      CANCELLED;
   }

   @Id
   @Column(name = "id")
   @Type(type = "uuid-char")
   private UUID id;

   @NotNull
   @Column(name = "name")
   @Length(min = 1, max = 255)
   private String name;

   /**
    * Null until close() or fail() stores the acting user's id.
    */
   @Column(name = "completed_by_user")
   @Length(max = 64)
   private String userId;

   @Column(name = "task_comment")
   @Length(max = 4000)
   private String comment;
   
   @Column(name = "comment_prompt")
   @Length(max = 1024)
   private String commentPrompt;
   
   /**
    * Nullable and stored as yes/no; isCommentRequired() treats null as false.
    */
   @Column(name = "comment_required")
   @Type(type = "yes_no")
   private Boolean commentRequired;

   /**
    * The mapping's task field owns this relation, so a mapping is linked to this task by the task
    * it was built with; cascades save and delete it with the task.
    */
   @OneToMany(mappedBy = "task")
   @Cascade( { CascadeType.SAVE_UPDATE, CascadeType.DELETE })
   private List<TaskResourceRoleMapping> resourceRoleMappings;

   @OneToMany(mappedBy = "task")
   @Cascade( { CascadeType.SAVE_UPDATE, CascadeType.DELETE })
   private List<TaskMemberMapping> memberMappings;

   @NotNull
   @Column(name = "status")
   @Enumerated(EnumType.STRING)
   private TaskStatus status;

   /**
    * Epoch milliseconds, set by open().
    */
   @Column(name = "date_started")
   private Long dateStarted;

   /**
    * Epoch milliseconds; a non-null value is what isClosed() tests, and close(), fail() and
    * cancel() all set it.
    */
   @Column(name = "date_ended")
   private Long dateEnded;

   /**
    * The join column is not updatable, so the definition created in the constructor stays bound to
    * this row.
    */
   @NotNull
   @OneToOne
   @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.DELETE })
   @JoinColumn(name = "prop_sheet_def_id", updatable = false)
   private PropSheetDef propSheetDef;

   /**
    * Holds the "continuation" value read by sendSignal() and the "p:"-prefixed output properties.
    */
   @NotNull
   @OneToOne
   @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.DELETE })
   @JoinColumn(name = "prop_sheet_id", updatable = false)
   private PropSheet propSheet;

   // Construction /////////////////////////////////////////////////////////////
   /**
    * Non-public constructor for hibernate only
    */
   protected Task() {
      // Hibernate sets the fields from the stored row when loading, so these fresh values persist
      // only for newly built tasks.
      this.id = IDGenerator.createID();
      this.resourceRoleMappings = new ArrayList<TaskResourceRoleMapping>();
      this.memberMappings = new ArrayList<TaskMemberMapping>();
      this.status = TaskStatus.CREATED;
      this.propSheetDef = new PropSheetDef();
      this.propSheet = new PropSheet();
   }

   /**
    * Constructor
    */
   public Task(String name) {
      this();
      // The name is checked for control characters before it is stored.
      Validate.checkStringForControlCharacters(name);
      this.name = name;
   }

   public void setCommentRequired(boolean required) {
      this.commentRequired = required;
   }
   
   public boolean isCommentRequired() {
      return Boolean.TRUE.equals(commentRequired);
   }
   
   public void setCommentPrompt(String text) {
      this.commentPrompt = text;
   }
   
   public String getCommentPrompt() {
      return this.commentPrompt;
   }

   // Accessors ////////////////////////////////////////////////////////////////
   @Override
   public UUID getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public TaskStatus getStatus() {
      return status;
   }

   public String getUserId() {
      return userId;
   }

   public SecurityUser getUser() {
      SecurityUser result = null;

      if (userId != null) {
         // Looked up on each call, not cached.
         result = SecurityConfiguration.getUserFactory().getUserById(userId);
      }

      return result;
   }

   public String getComment() {
      return comment;
   }

   public Long getDateStarted() {
      return dateStarted;
   }

   public Long getDateEnded() {
      return dateEnded;
   }

   protected List<TaskResourceRoleMapping> getResourceRoleMappings() {
      // Read-only views; additions must go through addResourceRoleMapping or addMemberMapping.
      return Collections.unmodifiableList(resourceRoleMappings);
   }

   protected List<TaskMemberMapping> getMemberMappings() {
      return Collections.unmodifiableList(memberMappings);
   }

   public List<String> getResourceIds() {
      List<String> result = new ArrayList<String>();

      // Keeps first-seen order and drops duplicates, e.g. mappings for resources A, B, A give [A,
      // B].
      for (TaskResourceRoleMapping mapping : resourceRoleMappings) {
         String resourceId = mapping.getResourceId();
         if (!result.contains(resourceId)) {
            result.add(resourceId);
         }
      }

      return result;
   }

   public List<String> getRoleIdsForResource(String resourceId) {
      List<String> result = new ArrayList<String>();

      for (TaskResourceRoleMapping mapping : resourceRoleMappings) {
         String checkResourceId = mapping.getResourceId();
         String roleId = mapping.getRoleId();
         // resourceId must be non-null, since equals is called on it.
         if (resourceId.equals(checkResourceId) && !result.contains(roleId)) {
            result.add(roleId);
         }
      }

      return result;
   }

   public void addResourceRoleMapping(TaskResourceRoleMapping mapping) {
      this.resourceRoleMappings.add(mapping);
   }

   public void addMemberMapping(TaskMemberMapping mapping) {
      this.memberMappings.add(mapping);
   }

   public boolean canUserModify(SecurityUser user) {
      // Rebuilds the full eligible list each time, so each check runs every mapping's security
      // lookups.
      return getEligibleUsers().contains(user);
   }

   public void assertUserCanModify(SecurityUser user) throws AuthorizationException {
      if (!canUserModify(user)) {
         throw new AuthorizationException("User " + user + " is not authorized to modify task "
               + this);
      }
   }

   /**
    * Get the list of users eligible to participate in this task
    */
   public List<SecurityUser> getEligibleUsers() {
      // The result list keeps insertion order but skips users already present; each contains check
      // is linear.
      List<SecurityUser> result = new ArrayList<SecurityUser>();

      Map<String, List<TaskResourceRoleMapping>> roleSortedMappings = new HashMap<String, List<TaskResourceRoleMapping>>();
      for (TaskResourceRoleMapping mapping : resourceRoleMappings) {
         String roleId = mapping.getRoleId();

         List<TaskResourceRoleMapping> roleMappings = roleSortedMappings.get(roleId);
         if (roleMappings == null) {
            roleMappings = new ArrayList<TaskResourceRoleMapping>();
            roleSortedMappings.put(roleId, roleMappings);
         }
         roleMappings.add(mapping);
      }

      // For each role, collect the users of all its mappings and add the ones not yet listed.
      for (String roleId : roleSortedMappings.keySet()) {
         Set<SecurityUser> mappingUsers = new HashSet<SecurityUser>();
         for (TaskResourceRoleMapping mapping : roleSortedMappings.get(roleId)) {
            List<SecurityUser> eligibleUsers = mapping.getEligibleUsers();
            mappingUsers.addAll(eligibleUsers);
            if (log.isDebugEnabled()) {
                log.debug("For mapping " + roleId + "/" + mapping.getResourceRoleId() + ", got users: " + eligibleUsers);
            }
         }

         if (log.isDebugEnabled()) {
             log.debug("For role " + roleId + ", got users: " + mappingUsers);
         }
         for (SecurityUser securityUser : mappingUsers) {
            if (!result.contains(securityUser)) {
               result.add(securityUser);
            }
         }
      }

      // Direct user and group members are added after all role-derived users.
      for (TaskMemberMapping mapping : memberMappings) {
         for (SecurityUser user : mapping.getEligibleUsers()) {
            if (!result.contains(user)) {
               result.add(user);
            }
         }
      }

      return result;
   }

   public void open() {
      status = TaskStatus.OPEN;
      // The event is sent after the status and start time are set; fireCreatedEvent logs failures
      // rather than throwing them.
      dateStarted = new Date().getTime();
      fireCreatedEvent();
   }

   public void cancel() {
      // cancel() does no authorization check; it sets dateEnded, so later close() or fail() calls
      // throw IllegalStateException.
      status = TaskStatus.CANCELLED;
      dateEnded = new Date().getTime();
   }

   public boolean isClosed() {
      return dateEnded != null;
   }

   public void close(SecurityUser user, String comment) throws AuthorizationException {
      // Authorization runs before the closed check, so an ineligible user gets
      // AuthorizationException even on a finished task.
      assertUserCanModify(user);
      
      if (this.isClosed()) {
         throw new IllegalStateException("Cannot close a task that has already been closed");
      }
      this.status = TaskStatus.CLOSED;
      this.dateEnded = new Date().getTime();
      this.userId = user.getId();
      this.comment = comment;
      
      // Called last, so the commit inside sendSignal includes the status, user and comment set
      // above.
      sendSignal();
   }

   public void fail(SecurityUser user, String comment) throws AuthorizationException {
      assertUserCanModify(user);
      
      if (this.isClosed()) {
         throw new IllegalStateException("Cannot close a task that has already been closed");
      }
      this.status = TaskStatus.FAILED;
      this.dateEnded = new Date().getTime();
      this.userId = user.getId();
      this.comment = comment;
      
      sendSignal();
   }
   
   private void sendSignal() {
      // The continuation is read before the commit; the commit makes the task's changes durable
      // before the workflow resumes.
      String continuationString = propSheet.getPropValue("continuation");
      
      // this call will force a commit and begin a new transaction
      UDTxManagerLookup.get().commitAndBegin();
      
      Continuation continuation = new Continuation(continuationString);
      WorkflowRuntime workflowRuntime = 
         ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
      workflowRuntime.continueWorkflow(continuation);
   }

   // Property Sheets //////////////////////////////////////////////////////////

   public PropSheet getPropSheet() {
      return propSheet;
   }

   public void setOutputProperty(String name, String value) {
      // The "p:" prefix separates outputs from other sheet values, e.g.
      // setOutputProperty("result", "ok") stores "p:result".
      propSheet.setPropValue("p:" + name, value);
   }

   public List<String> getOutputPropertyNames() {
      List<String> result = new ArrayList<String>();

      for (String propName : propSheet.getPropValueNames()) {
         // Only prefixed names are returned, with the two-character prefix removed: "p:result"
         // becomes "result", and "continuation" is skipped.
         if (propName.startsWith("p:")) {
            result.add(propName.substring(2));
         }
      }

      return result;
   }

   public String getOutputPropertyValue(String name) {
      return propSheet.getPropValue("p:" + name);
   }

   public PropSheetDef getPropSheetDef() {
      return propSheetDef;
   }

   // Object Override Methods //////////////////////////////////////////////////
   @Override
   public boolean equals(Object obj) {
      boolean result = false;

      if (obj instanceof Task) {
         Task other = (Task) obj;
         // Equality depends on the id alone, so a Task and a subclass instance with the same id
         // are equal.
         result = other.getId().equals(getId());
      }

      return result;
   }

   @Override
   public int hashCode() {
      int hash = 1;
      // The runtime class is mixed with the id, e.g. 31 * (31 + classHash) + idHash.
      hash = hash * 31 + getClass().hashCode();
      hash = hash * 31 + getId().hashCode();
      return hash;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
   }
   
   public void fireCreatedEvent() {
       try {
           // The event holds the task id and name; building or sending it can fail without
           // affecting open().
           Event event = TaskCreatedEvent.newEvent(this);
           DeployServerEventManager.getInstance().sendEvent(event);
       } 
       catch (Exception e) {
           // don't blow up here if the event fails to send
           log.error("Error sending Task Created Event for task " + this.getId(), e);
       }
   }
}
