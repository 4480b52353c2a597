/*
 * Rewrites one incoming group name into zero or more group names, using this mapper's own set of
 * regex rules. Each rule is a GroupMapping that holds a back-reference to this mapper.
 * addGroupMapping only adds a rule to the in-memory set and relies on save-update cascading to
 * persist it. Both removal methods delete rows directly through the current Hibernate session. map
 * runs every rule against the name and collects the distinct rewritten results.
 */
package com.torrotix.security;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name = "sec_group_mapper", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"name"}) })
public class GroupMapper
extends AbstractEntity<String> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @Column(name = "name")
    @Length(min = 1, max = 64)
    @NotNull
    private String name;

    /**
     * A mapping will be cascade-saved whenever it is modified while part of
     * GroupMapper. If that group mapping is eagerly fetched and modified
     * after being part of group mapper, the session will need to be flushed for
     * the changes to reach the database.
     */
    @OneToMany(mappedBy = "groupMapper", fetch = FetchType.EAGER)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @Cascade({ CascadeType.SAVE_UPDATE })
    Set<GroupMapping> groupMappings;

    
    /*
     * Constructors
     */

    public GroupMapper() {
        this.id = IDGenerator.createID().toString();
        this.groupMappings = new HashSet<GroupMapping>();
    }
    
    public GroupMapper(String name)
    throws AirSecurityException {
        this();
        // The name is checked through the configured group mapper factory before the field is set.
        // A taken name raises AirSecurityException, so no mapper is built with a duplicate name.
        if ( SecurityConfiguration.getGroupMapperFactory()
                .groupMapperExists(name)) {
            throw new AirSecurityException(
                    "Group Mapper '%s' already exists.", name);
        }
        this.name = name;
    }

    
    /*
     * Getters and setters
     */

    @Override
    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public GroupMapping[] getGroupMappings() {
        // Returns a new array sized to the set, so callers cannot add or remove rules through it.
        // Its element order follows the HashSet and has no defined order.
        return groupMappings.toArray(new GroupMapping[groupMappings.size()]);
    }

    
    /*
     * Methods
     */
    
    public void addGroupMapping(String regex, String replacement) {
        GroupMapping mapping = new GroupMapping(this, regex, replacement);
        groupMappings.add(mapping);
    }
    
    public void removeAllGroupMappings() {
        // The session must delete each row here because cascading covers save and update only.
        // Shrinking the set alone would leave the rows in the table.
        Session session = HibernateSecurityConfig.getInstance().
                getSessionLookup().getSession();
        for ( GroupMapping mapping : groupMappings ) {
            session.delete(mapping);
        }
        // The set is cleared only after the loop, since removing from it while iterating would
        // throw ConcurrentModificationException.
        groupMappings.clear();
    }
    
    public void removeGroupMapping(GroupMapping mapping) {
        this.groupMappings.remove(mapping);
        HibernateSecurityConfig.getInstance().
                getSessionLookup().getSession().delete(mapping);
    }
    
    public String[] map(String groupName) {
        Set<String> mappedGroupNames = new HashSet<String>();
        // A name that StringUtil.isEmpty reports as empty skips every rule and yields an empty
        // array.
        if ( !StringUtil.isEmpty(groupName) ) {
            for ( GroupMapping mapping : groupMappings ) {
                // The pattern is compiled again on every call. matches() requires the regex to
                // cover the whole name, so "adm" does not match "admin" but "adm.*" does.
                Matcher matcher = Pattern.compile(mapping.getRegex())
                        .matcher(groupName);
                if ( matcher.matches() ) {
                    // Only the whole-name match is replaced. For example, ".*" with replacement
                    // "g" applied to "abc" gives "g".
                    StringBuffer buffer = new StringBuffer();
                    // The replacement follows Matcher rules, so $1 inserts the first capture group
                    // and a literal dollar sign or backslash must be escaped. For example,
                    // "team-(.*)" with "$1-users" maps "team-dev" to "dev-users".
                    matcher.appendReplacement(buffer, mapping.getReplacement());
                    matcher.appendTail(buffer);
                    String mappedGroupName = buffer.toString();
                    mappedGroupNames.add(mappedGroupName);
                }
            }
        }
        return mappedGroupNames.toArray(new String[mappedGroupNames.size()]);
    }
}
