/*
 * Decides whether a path is replicatable. A path passes when it fully matches at least one include
 * pattern and no exclude pattern, so with no includes nothing is accepted.
 */
package com.torrotix.ds.repl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Whitelist {

    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public Whitelist(List<Pattern> includes, List<Pattern> excludes) {
        // The lists are copied, so later changes to the caller's lists do not affect this
        // instance.
        this.includes = Collections.unmodifiableList(new ArrayList<Pattern>(includes));
        this.excludes = Collections.unmodifiableList(new ArrayList<Pattern>(excludes));
    }

    /**
     * With include "/docs/.*" and exclude ".*\.tmp", "/docs/a.txt" is accepted, "/docs/a.tmp" is
     * rejected and "/img/a" is rejected; matches() requires the whole path to match.
     */
    public boolean isAccepted(String path) {
        boolean result = false;
        for (Pattern p : includes) {
            Matcher m = p.matcher(path);
            if (m.matches()) {
                result = true;
                break;
            }
        }
        if (result) {
            for (Pattern p : excludes) {
                Matcher m = p.matcher(path);
                if (m.matches()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

}
