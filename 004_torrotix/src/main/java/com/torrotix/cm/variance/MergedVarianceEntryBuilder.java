package com.torrotix.cm.variance;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the variance of an entry (as VarianceResultsBuilder gives it) over the whole base entry:
 * the result is the base tree with the varying items marked, changed attributes carrying their new
 * value, and added items appended after the base's own. Items that do not vary keep the base's
 * marks.
 */
public class MergedVarianceEntryBuilder {

    private final Entry base;
    private final Entry variance;

    public MergedVarianceEntryBuilder(Entry base, Entry variance) {
        this.base = base;
        this.variance = variance;
    }

    public Entry build() {
        return merge(base, variance);
    }

    private static Entry merge(Entry base, Entry variance) {
        List<Entry.Attribute> atts = new ArrayList<Entry.Attribute>();
        boolean[] usedAtts = new boolean[variance.attributes.size()];
        for (Entry.Attribute a : base.attributes) {
            int i = Entry.indexOfAttribute(variance.attributes, usedAtts, a.name);
            if (i == -1) {
                atts.add(a);
            }
            else {
                usedAtts[i] = true;
                atts.add(variance.attributes.get(i));
            }
        }
        for (int i = 0; i < usedAtts.length; i++) {
            if (!usedAtts[i]) {
                atts.add(variance.attributes.get(i));
            }
        }

        List<Entry> kids = new ArrayList<Entry>();
        boolean[] usedKids = new boolean[variance.children.size()];
        for (Entry c : base.children) {
            int i = Entry.indexOfEntry(variance.children, usedKids, c.name);
            if (i == -1) {
                kids.add(c);
            }
            else {
                usedKids[i] = true;
                Entry v = variance.children.get(i);
                if (Entry.CHANGED.equals(v.varianceType)) {
                    kids.add(merge(c, v));
                }
                else {
                    kids.add(v);
                }
            }
        }
        for (int i = 0; i < usedKids.length; i++) {
            if (!usedKids[i]) {
                kids.add(variance.children.get(i));
            }
        }

        return new Entry(base.name, variance.varianceType, atts, kids);
    }
}
