package com.torrotix.commons.web.util;

import com.torrotix.commons.util.query.QueryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

/**
 * A QueryFilter read from the query parameters of a table request:
 * <ul>
 * <li>{@value #ROWS_PER_PAGE} and {@value #PAGE_NUMBER} (1-based) choose the page;</li>
 * <li>{@value #ORDER_FIELD} names the field to sort by and {@value #SORT_TYPE} is "asc" or
 * "desc";</li>
 * <li>{@value #FILTER_FIELDS}, repeated, names each filtered field; for a field f,
 * {@value #FILTER_TYPE_PREFIX}f is a FilterType name ("equals", "like" or "null", any case;
 * "equals" when absent) and {@value #FILTER_VALUE_PREFIX}f, repeated, gives its values, which are
 * kept as strings.</li>
 * </ul>
 * Example: {@code ?rowsPerPage=25&pageNumber=2&orderField=name&sortType=desc
 * &filterFields=name&filterType_name=like&filterValue_name=web}. A parameter that is absent keeps
 * QueryFilter's default; a page size or number that is not a positive whole number, or an unknown
 * sort or filter type, throws IllegalArgumentException.
 */
public class TableFilter extends QueryFilter {

    public static final String ROWS_PER_PAGE = "rowsPerPage";
    public static final String PAGE_NUMBER = "pageNumber";
    public static final String ORDER_FIELD = "orderField";
    public static final String SORT_TYPE = "sortType";
    public static final String FILTER_FIELDS = "filterFields";
    public static final String FILTER_TYPE_PREFIX = "filterType_";
    public static final String FILTER_VALUE_PREFIX = "filterValue_";

    private final UriInfo uriInfo;
    private final HttpServletRequest request;

    /**
     * Reads the parameters from the request.
     */
    public TableFilter(HttpServletRequest request) {
        this(null, request);
    }

    /**
     * Reads the query parameters from uriInfo, or from the request when uriInfo is null.
     */
    public TableFilter(UriInfo uriInfo, HttpServletRequest request) {
        this.uriInfo = uriInfo;
        this.request = request;
        readParameters();
    }

    /**
     * A filter with QueryFilter's defaults and no request behind it.
     */
    protected TableFilter() {
        this.uriInfo = null;
        this.request = null;
    }

    private void readParameters() {
        String rowsPerPage = getParameter(ROWS_PER_PAGE);
        if (rowsPerPage != null) {
            setRowsPerPage(parsePositive(ROWS_PER_PAGE, rowsPerPage));
        }
        String pageNumber = getParameter(PAGE_NUMBER);
        if (pageNumber != null) {
            setPageNumber(parsePositive(PAGE_NUMBER, pageNumber));
        }

        String orderField = getParameter(ORDER_FIELD);
        if (orderField != null && orderField.length() > 0) {
            setOrderField(orderField);
        }
        String sortType = getParameter(SORT_TYPE);
        if (sortType != null && sortType.length() > 0) {
            if (sortType.equalsIgnoreCase("desc")) {
                setDescending(true);
            }
            else if (sortType.equalsIgnoreCase("asc")) {
                setDescending(false);
            }
            else {
                throw new IllegalArgumentException("Unknown " + SORT_TYPE + ": " + sortType);
            }
        }

        for (String field : getParameters(FILTER_FIELDS)) {
            if (field.length() == 0) {
                continue;
            }
            FilterType type = FilterType.EQUALS;
            String typeName = getParameter(FILTER_TYPE_PREFIX + field);
            if (typeName != null && typeName.length() > 0) {
                try {
                    type = FilterType.valueOf(typeName.toUpperCase(Locale.ROOT));
                }
                catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unknown filter type for " + field + ": " + typeName);
                }
            }
            List<Object> values = new ArrayList<Object>(getParameters(FILTER_VALUE_PREFIX + field));
            addFilter(new Filter(field, type, values));
        }
    }

    private static int parsePositive(String name, String value) {
        int result;
        try {
            result = Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            result = 0;
        }
        if (result < 1) {
            throw new IllegalArgumentException(name + " must be a whole number of at least 1: " + value);
        }
        return result;
    }

    private String getParameter(String name) {
        List<String> values = getParameters(name);
        return values.isEmpty() ? null : values.get(0);
    }

    private List<String> getParameters(String name) {
        List<String> result = null;
        if (uriInfo != null) {
            result = uriInfo.getQueryParameters().get(name);
        }
        else if (request != null) {
            String[] values = request.getParameterValues(name);
            if (values != null) {
                result = Arrays.asList(values);
            }
        }
        return result == null ? Collections.<String>emptyList() : result;
    }
}
