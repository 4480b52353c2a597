/*
 * JPA entity mapped to table ds_ptr_store_lock, keyed by an integer id that the validating
 * constructor restricts to 0 through 15; for example, -1 or 16 throws IllegalArgumentException.
 */
package com.torrotix.ds.repl.codestation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Lock entity for the pointer store.
 */
@Entity
@Table(name = "ds_ptr_store_lock",
       uniqueConstraints = {@UniqueConstraint(columnNames = {"id"})})
public class PtrStoreLock {
    @Id
    @Column(name = "id")
    int id;

    // The no-argument constructor, which JPA requires, skips the range check.
    public PtrStoreLock() {
    }

    public PtrStoreLock(int id) {
        if (id < 0 || id >= 16) {
            throw new IllegalArgumentException();
        }
        this.id = id;
    }
}
