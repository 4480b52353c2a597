/*
 * Holds one choice of a select-type property definition as its own persisted row, linked back to
 * the definition by the prop_def_id column. Instances are made by PropDef.addAllowedValue, or by
 * HttpPropInfo with no owning definition. Their display order fixes their place in the
 * definition's list.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One choice of a select-type property definition: the value that is stored and the label that
 * is shown for it.
 */
@Entity
@Table(name = "ps_prop_def_allowed_value")
public class PropDefAllowedValue extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @Column(name = "value", length = 4000, nullable = false)
    private String value;

    @Column(name = "label", length = 4000)
    private String label;

    /**
     * Position in the owning definition's list, counted from 0. PropDef gives each new value the
     * current list size, renumbers 0, 1, 2 and so on after a removal, and orders the list by this
     * column when it is loaded.
     */
    @Column(name = "display_order")
    private int displayOrder;

    @ManyToOne
    @JoinColumn(name = "prop_def_id")
    private PropDef propDef;

    protected PropDefAllowedValue() {
    }

    public PropDefAllowedValue(PropDef propDef, String value, String label, int displayOrder) {
        this.propDef = propDef;
        this.value = value;
        this.label = label;
        this.displayOrder = displayOrder;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the label, or the value when no label was given
     */
    public String getLabel() {
        return label != null ? label : value;
    }

    int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Package-private: in the shown code, only PropDef's renumbering calls it.
     */
    void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
