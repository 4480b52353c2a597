package com.torrotix.commons.util.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query asks for, apart from the query itself: the filters on named fields (at most one
 * filter per field), the field to order by and its direction, and the page to return.
 */
public class QueryFilter {

    public enum FilterType {
        /** The field equals the value. */
        EQUALS,
        /** The field contains the value, ignoring case. */
        LIKE,
        /** The field is null; the value is ignored. */
        NULL
    }

    /**
     * A filter on one field: its type and the values it compares the field with.
     */
    public static class Filter {
        private final String field;
        private final FilterType filterType;
        private final List<Object> values;

        public Filter(String field, FilterType filterType, List<Object> values) {
            this.field = field;
            this.filterType = filterType;
            this.values = values;
        }

        public String getField() {
            return field;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        public List<Object> getValues() {
            return values;
        }
    }

    private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();
    private String orderField = null;
    private boolean descending = false;
    private int pageNumber = 1;
    private int rowsPerPage = 100;

    /**
     * Null when the field has no filter.
     */
    public Filter getFilter(String field) {
        return filters.get(field);
    }

    /**
     * The filters in the order they were added.
     */
    public Collection<Filter> getFilters() {
        return Collections.unmodifiableCollection(filters.values());
    }

    /**
     * Sets the filter of the field to one value, replacing any filter the field had.
     */
    public void addFilter(String field, FilterType filterType, Object value) {
        List<Object> values = new ArrayList<Object>();
        values.add(value);
        addFilter(new Filter(field, filterType, values));
    }

    /**
     * Sets the filter of its field, replacing any filter the field had; this form takes several
     * values.
     */
    public void addFilter(Filter filter) {
        filters.put(filter.getField(), filter);
    }

    public void removeFilter(String field) {
        filters.remove(field);
    }

    /**
     * Null when no order was asked for.
     */
    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public boolean isDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    /**
     * One-based: page 1 starts at the first record.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public void setRowsPerPage(int rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }
}
