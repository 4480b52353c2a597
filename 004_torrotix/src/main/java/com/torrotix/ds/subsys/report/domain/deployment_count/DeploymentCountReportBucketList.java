/*
 * Keeps an ordered list of report buckets, each covering a time range that includes its start and
 * excludes its end, and routes timestamped durations into the bucket whose range holds them.
 * Buckets are registered with addBucket before data points arrive through addToBucket. The query
 * methods read the list in its current order. reverseOrder flips that order in place, so
 * getBuckets and getBucketNames called afterwards see the reversed order.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DeploymentCountReportBucketList {
    //----------------------------------------------------------------------------------------------
    private final List<DeploymentCountReportBucket> list = new ArrayList<DeploymentCountReportBucket>();

    //----------------------------------------------------------------------------------------------
    void addBucket(DeploymentCountReportBucket bucket) {
        list.add(bucket);
    }

    //----------------------------------------------------------------------------------------------
    long getEarliestBucketStart() {
        // Starts at Long.MAX_VALUE so that any real start replaces it; with no buckets that
        // sentinel is what gets returned.
        long result = Long.MAX_VALUE;

        for (DeploymentCountReportBucket bucket : list) {
            long buckTime = bucket.getStartInclusive();
            if (buckTime < result) {
                result = buckTime;
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    void addToBucket(long timestamp, long duration) {
        // TODO: bucket this using a map
        for (DeploymentCountReportBucket bucket : list) {
            // The end is exclusive, so a timestamp equal to one bucket's end falls into the bucket
            // that starts there. A timestamp outside every bucket is not added anywhere.
            if ((timestamp >= bucket.getStartInclusive()) && (timestamp < bucket.getEndExclusive())) {
                bucket.addToBucket(timestamp, duration);
                break; // note: there is only one bucket that will match.
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    List<DeploymentCountReportBucket> getBuckets() {
        // Returns a copy of the list, so callers cannot reorder or resize it, but the bucket
        // objects themselves are shared.
        return new ArrayList<DeploymentCountReportBucket>(list);
    }

    //----------------------------------------------------------------------------------------------
    int size() {
        return list.size();
    }

    //----------------------------------------------------------------------------------------------
    List<String> getBucketNames() {
        List<String> bucketNames = new ArrayList<String>();

        for (DeploymentCountReportBucket bucket : list) {
            bucketNames.add(bucket.getName());
        }

        return bucketNames;
    }

    //----------------------------------------------------------------------------------------------
    void reverseOrder() {
        Collections.reverse(list);
    }

}
