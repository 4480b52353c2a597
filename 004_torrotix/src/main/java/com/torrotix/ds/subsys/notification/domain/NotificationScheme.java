/*
 * Persists a uniquely named group of notification entries and sends email for them. When an event
 * of a given type occurs, each entry of that type resolves its recipients through
 * NotificationEntry.getMatchingUsers, the addresses are deduplicated, and one templated message
 * per entry goes to the EmailSpoolManager. Entries are added and removed through
 * NotificationFactory, which keeps this list and the database in step. One overload takes a
 * secured entity directly; the other restores the resource from a process request's properties
 * inside its own transaction and logs failures instead of throwing them.
 */
package com.torrotix.ds.subsys.notification.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_notification_scheme",
    uniqueConstraints = { @UniqueConstraint(columnNames = "name") })
public class NotificationScheme extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    private static final Logger log = Logger.getLogger(NotificationScheme.class);

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    // Inverse side of NotificationEntry.notificationScheme: the entry owns the foreign key, so
    // changing this list alone writes nothing; NotificationFactory saves or deletes the entry and
    // updates the list as well.
    @OneToMany(mappedBy = "notificationScheme")
    private List<NotificationEntry> notificationEntries = new ArrayList<>();

    protected NotificationScheme() {
        // required by persistence
    }

    // Goes through setName so a new scheme gets the same trimming, validation and uniqueness check
    // as a rename.
    protected NotificationScheme(String name) {
        this.setName(name);
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    // Trims first, so "  Ops  " is stored as "Ops" and a blank name becomes null before the length
    // check. Another scheme holding the name is rejected, while this scheme's own name passes
    // because equals compares ids, so re-saving an unchanged name works.
    public void setName(String name) {
        name = StringUtil.trimToNull(name);
        Validate.checkStringLength(name, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);

        NotificationScheme duplicateNameScheme =
                getNotificationFactory().getNotificationSchemeForName(name);
        if (duplicateNameScheme != null) {
            if (!duplicateNameScheme.equals(this)) {
                throw new TranslatableException("A notification scheme with name %s already exists.", name);
            }
        }

        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Read-only view; changes go through the protected add and remove methods, which
    // NotificationFactory calls.
    public List<NotificationEntry> getNotificationEntryList() {
        return Collections.unmodifiableList(this.notificationEntries);
    }

    // Skips an entry already present by id, so a repeated add leaves one copy.
    protected void addNotificationEntry(NotificationEntry notificationEntry) {
        if (!this.notificationEntries.contains(notificationEntry)) {
            this.notificationEntries.add(notificationEntry);
        }
    }

    protected void removeNotificationEntry(NotificationEntry notificationEntry) {
        this.notificationEntries.remove(notificationEntry);
    }

    // For each entry of the given type, collects users for the entity, keeps each non-empty
    // address once, and spools one message per entry with all of them as To recipients. An entry
    // with no addresses sends nothing and never loads its template; any exception, including the
    // one for a missing template, reaches the caller.
    public void sendNotifications(NotificationEntry.NotificationEntryType type, Map<String, Object> context,
            EmailSpoolManager emailSpoolManager, SecuredAbstractEntity<?> entity)
            throws NotificationException {
        for (NotificationEntry entry : this.notificationEntries) {
            if (entry.getType().equals(type)) {
                HashSet<SecurityUser> users = entry.getMatchingUsers(entity);
                List<String> emails = new ArrayList<String>();
                for (SecurityUser user : users) {
                    String userEmail = user.getEmail();
                    // Exact string match, so users with "a@x", "a@x", "" and null yield only
                    // "a@x", while "A@x" and "a@x" would both be kept.
                    if ((userEmail != null) && (!emails.contains(userEmail))
                            && (userEmail.length() > 0)) {
                        emails.add(userEmail);
                    }
                }
                if (!emails.isEmpty()) {
                    log.debug("Sending notification to emails: " + emails);
                    MultiSectionTemplate template = entry.getTemplate();
                    TemplatedEmailMessage email = new TemplatedEmailMessage(template, context);
                    for (String address : emails) {
                        email.addToRecipient(address);
                    }
                    emailSpoolManager.send(email);
                }
            }
        }
    }

    /**
     * Sends notifications for events that can be mapped directly to a
     * {@link ProcessRequest} object, but not a DS security resource.
     */

    public void sendNotifications(NotificationEntry.NotificationEntryType type, Map<String, Object> context,
            EmailSpoolManager emailSpoolManager, ProcessRequest request)
            throws NotificationException {
        // Runs in its own transaction: commit happens only after every entry is processed, and end
        // runs in the finally block on every path.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            PropertyContext propContext = request.getContext();
            // The resource id is read from the "resource.id" property of the request's property
            // sheet; a missing or malformed value throws inside the try and is only logged.
            UUID resourceId = UUID.fromString(propContext.getPropSheet().getPropValue("resource.id"));
            Resource restoredResource = this.getResourceFactory().getResourceForId(resourceId);
            for (NotificationEntry entry : this.notificationEntries) {
                if (entry.getType().equals(type)) {
                    HashSet<SecurityUser> users = entry.getMatchingUsers(restoredResource);
                    List<String> emails = new ArrayList<String>();
                    for (SecurityUser user : users) {
                        String userEmail = user.getEmail();
                        if ((userEmail != null) && (!emails.contains(userEmail))
                                && (userEmail.length() > 0)) {
                            emails.add(userEmail);
                        }
                    }
                    if (!emails.isEmpty()) {
                        log.debug("Sending notification to emails: " + emails);
                        MultiSectionTemplate template = entry.getTemplate();
                        TemplatedEmailMessage email = new TemplatedEmailMessage(template, context);
                        for (String address : emails) {
                            email.addToRecipient(address);
                        }
                        emailSpoolManager.send(email);
                    }
                }
            }
            txman.commit();
        }
        catch (Exception e) {
            // Every failure, including a missing template, is logged and swallowed, so callers of
            // this overload see no exception and the transaction ends without commit.
            log.error("Error sending notification email", e);
        }
        finally {
            txman.end();
        }
    }

    // Identity by id only, as in NotificationEntry; setName depends on this to tell this scheme
    // from another scheme with the same name.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof NotificationScheme) {
            NotificationScheme other = (NotificationScheme) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
    }

    // Both factories are fetched from FactoryLookup on each call instead of being stored in the
    // entity.
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
}
