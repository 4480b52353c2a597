package com.torrotix.commons.util.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query's results, with the position of its first record and, when known, the
 * total number of records the whole query matches.
 */
public class QueryResult<T> {

    private final long startRecord;
    private long totalRecords = -1L;
    private List<T> results = new ArrayList<T>();

    public QueryResult(long startRecord) {
        this.startRecord = startRecord;
    }

    /**
     * -1 when the total is not known.
     */
    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }

    /**
     * The value of an HTTP Content-Range header for this page, in the form "items first-last/total"
     * with zero-based, inclusive positions: 25 results from record 50 of 66 give "items 50-74/66".
     * An unknown total is written as "*"; an empty page gives a last position one below the first.
     */
    public String getContentRangeString() {
        long last = startRecord + results.size() - 1;
        String total = totalRecords < 0 ? "*" : String.valueOf(totalRecords);
        return "items " + startRecord + "-" + last + "/" + total;
    }
}
