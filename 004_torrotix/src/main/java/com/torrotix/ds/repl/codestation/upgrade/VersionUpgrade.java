package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

/**
 * Hibernate entity for table ds_version_upgrade, with one row per version id. Each row holds the
 * locked and upgraded flags that the lock callables and the upgrade check read and change. The id
 * is stored as a UUID string and both flags as yes_no columns, meaning 'Y' or 'N'; both flags
 * default to false. New instances get a generated id, which Hibernate overwrites when it loads a
 * row.
 */
@Entity
@Table(name = "ds_version_upgrade")
public class VersionUpgrade extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "locked")
    @Type(type = "yes_no")
    private Boolean locked = false;

    @NotNull
    @Column(name = "upgraded")
    @Type(type = "yes_no")
    private Boolean upgraded = false;

    /**
     * Package-private; Hibernate needs a no-argument constructor to build loaded rows.
     */
    VersionUpgrade(){}

    @Override
    public UUID getId() {
        return this.id;
    }

    public Boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Boolean isUpgraded() {
        return this.upgraded;
    }

    public void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }
}
