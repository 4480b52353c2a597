package com.torrotix.cm.variance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compares two states of one entry (a base and an other) and builds what varies between them.
 * Attributes and children are matched by name, each base item pairing with the first unmatched
 * item of the same name. The result holds attributes whose value differs (CHANGED, with the
 * other's value), items only in the base (REMOVED) or only in the other (ADDED), and children that
 * vary in turn (CHANGED). A paired item that does not vary stays as the base's own, so that the
 * merge pairs same-named items as here. Equal entries give no root entry.
 */
public class VarianceResultsBuilder {

    private final Entry base;
    private final Entry other;

    public VarianceResultsBuilder(Entry base, Entry other) {
        this.base = base;
        this.other = other;
    }

    public RootEntry build() {
        Entry diff = diff(base, other);
        List<Entry> roots = (diff == null)
            ? Collections.<Entry>emptyList()
            : Collections.singletonList(diff);
        return new RootEntry(roots);
    }

    /**
     * Returns null when the two entries do not vary.
     */
    static Entry diff(Entry base, Entry other) {
        boolean varies = false;
        List<Entry.Attribute> atts = new ArrayList<Entry.Attribute>();
        boolean[] usedAtts = new boolean[other.attributes.size()];
        for (Entry.Attribute a : base.attributes) {
            int i = Entry.indexOfAttribute(other.attributes, usedAtts, a.name);
            if (i == -1) {
                atts.add(a.withType(Entry.REMOVED));
                varies = true;
            }
            else {
                usedAtts[i] = true;
                Entry.Attribute b = other.attributes.get(i);
                if (!a.hasSameValue(b)) {
                    atts.add(b.withType(Entry.CHANGED));
                    varies = true;
                }
                else {
                    atts.add(a);
                }
            }
        }
        for (int i = 0; i < usedAtts.length; i++) {
            if (!usedAtts[i]) {
                atts.add(other.attributes.get(i).withType(Entry.ADDED));
                varies = true;
            }
        }

        List<Entry> kids = new ArrayList<Entry>();
        boolean[] usedKids = new boolean[other.children.size()];
        for (Entry c : base.children) {
            int i = Entry.indexOfEntry(other.children, usedKids, c.name);
            if (i == -1) {
                kids.add(c.markedAll(Entry.REMOVED));
                varies = true;
            }
            else {
                usedKids[i] = true;
                Entry d = diff(c, other.children.get(i));
                if (d != null) {
                    kids.add(d);
                    varies = true;
                }
                else {
                    kids.add(c);
                }
            }
        }
        for (int i = 0; i < usedKids.length; i++) {
            if (!usedKids[i]) {
                kids.add(other.children.get(i).markedAll(Entry.ADDED));
                varies = true;
            }
        }

        if (!varies) {
            return null;
        }
        return new Entry(base.name, Entry.CHANGED, atts, kids);
    }
}
