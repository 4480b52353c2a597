package com.torrotix.ds.repl.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Command line parameters for an operation.
 */
public class CmdLineExtras {
    
    /**
     * List of extra arguments.
     */
    private List<String> extras;
    
    /**
     * Constructs an instance.
     */
    public CmdLineExtras() {
        extras = new ArrayList<String>();
    }
    
    /**
     * @return Extra argument count.
     */
    public int size() {
        return extras.size();
    }
    
    /**
     * @return Whether there are any extra arguments.
     */
    public boolean isEmpty() {
        return extras.isEmpty();
    }
    
    /**
     * Adds an extra.
     * @param extra The extra.
     */
    public void addExtra(String extra) {
        extras.add(extra);
    }
    
    /**
     * @return The removed the first element from the list or {@code null} if
     * the list is empty.
     */
    public String removeFirst() {
        // Returns null rather than throwing on empty input, so callers can treat a missing
        // positional word as absent.
        if (extras.isEmpty()) {
            return null;
        }
        String first = extras.get(0);
        // Narrows the list to the remaining words; later calls and toList see only what is left.
        extras = extras.subList(1, extras.size());
        return first;
    }
    
    /**
     * @return The extras as a list.
     */
    public List<String> toList() {
        return Collections.unmodifiableList(extras);
    }
}
