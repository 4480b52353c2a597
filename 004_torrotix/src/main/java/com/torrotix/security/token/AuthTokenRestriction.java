/*
 * Persistent, named set of verb-and-URL rules that limits what an auth token may access. Name
 * changes pass a permission check, a control-character check and a uniqueness lookup through the
 * restriction factory. Rules are VerbToUrl entities capped at MAX_RESTRICTIONS, and a nonzero
 * ghosted date is final once set.
 */
package com.torrotix.security.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.Named;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/*
 * Database definition for an auth token restriction
 */
@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "sec_auth_token_restriction", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "name" })
})
public class AuthTokenRestriction implements Named {
    // Checked after appending, so the exception is raised when the 31st rule is added.
    public static final int MAX_RESTRICTIONS = 30;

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

    // Zero means not ghosted; any other value locks the field (see setGhostedDate).
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0L;

    // The join column lives on VerbToUrl.restriction, so adding to this list alone does not link a
    // rule in the database.
    @OneToMany(mappedBy = "restriction")
    private List<VerbToUrl> restrictionList = new ArrayList<VerbToUrl>();

    public AuthTokenRestriction(String name, String description) {
        // The name goes through setName's checks, while the description is assigned directly and
        // skips the permission check in setDescription.
        setName(name);
        this.description = description;
    }

    // No-argument constructor for the persistence provider; the name is left null.
    protected AuthTokenRestriction() {
    }

    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        SecuritySchemaHelper.getInstance()
                .assertAction("Manage Auth Token Restrictions");
        Validate.checkStringForControlCharacters(name);

        // Runs before the assignment, so a rejected name leaves the old one in place.
        duplicateNameCheck(name);

        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        SecuritySchemaHelper.getInstance()
                .assertAction("Manage Auth Token Restrictions");
        this.description = description;
    }

    public long getGhostedDate() {
        return ghostedDate;
    }

    public void setGhostedDate(long ghostedDate) {
        // Setting 0 while the field is still 0 leaves it open: setGhostedDate(0) followed by
        // setGhostedDate(500) succeeds, but a second nonzero value throws.
        if (this.ghostedDate != 0L) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    public List<VerbToUrl> getRestrictionList() {
        return this.restrictionList;
    }

    public void addRestriction(VerbToUrl restriction) {
        this.restrictionList.add(restriction);
        if (restrictionList.size() > MAX_RESTRICTIONS) {
            throw new TranslatableException("Cannot restrict auth token on more than 30 urls");
        }
    }

    public void clearRestrictions() {
        // Rows are deleted one by one through the factory, then the in-memory list is cleared to
        // match.
        for (VerbToUrl vtu : restrictionList) {
            getAuthTokenRestrictionFactory().deleteVerbToUrl(vtu);
        }
        restrictionList.clear();
    }

    private void duplicateNameCheck(String name) {
        AuthTokenRestriction duplicate = getAuthTokenRestrictionFactory()
                .getAuthTokenRestrictionForName(name);

        // A hit that equals this object is the entity itself, so saving its own current name again
        // passes.
        if (duplicate != null && !duplicate.equals(this)) {
            throw new TranslatableException("An auth token restriction named %s already exists.",
                    name);
        }
    }

    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
}
