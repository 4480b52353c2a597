/*
 * Matches an event when one named property, read as text through Event.getString, equals a fixed
 * value; EventService.wants uses such criteria to filter deliveries.
 */
package com.torrotix.air.services.event.criteria;

import com.torrotix.air.services.event.Event;

/**
 * Met when a property of the event has the given text value.
 */
public class FieldEqualsCriteria implements Criteria {

    private final String field;
    private final String value;

    public FieldEqualsCriteria(String field, String value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public boolean matches(Event event) {
        String actual = event.getString(field);
        // A null value matches only a property that is unset or JSON null, since getString gives
        // null for both.
        return (value == null) ? actual == null : value.equals(actual);
    }

    @Override
    public String toString() {
        return field + "=" + value;
    }
}
