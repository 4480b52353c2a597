/*
 * Holds one row of report values by column position. It stores the varargs array itself rather
 * than a copy, and an index outside that array throws ArrayIndexOutOfBoundsException.
 */
package com.torrotix.ds.subsys.report.domain;

public class ReportRow {

    private final Object[] values;

    public ReportRow(Object... values) {
        this.values = values;
    }
    
    public Object getValue(int columnIndex) {
        return values[columnIndex];
    }
}
