/*
 * Parses line-based whitelist text into a Whitelist. Each line is trimmed and must then be blank,
 * a '#' comment, "+ regex" for an include or "- regex" for an exclude. Any other line, or a regex
 * that fails to compile, aborts the whole read with an IOException naming the line. Patterns keep
 * their file order within each list. The reader is consumed to its end and is not closed here.
 */
package com.torrotix.ds.repl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WhitelistReader {

    private final Pattern comment;
    private final Pattern include;
    private final Pattern exclude;

    public WhitelistReader() {
        this.comment = Pattern.compile("^\\s*#.*$");
        // At least one whitespace character must follow the sign: "+ /docs/.*" is an include,
        // while "+/docs/.*" matches neither pattern and fails as invalid syntax.
        this.include = Pattern.compile("^\\s*\\+\\s+(.*)$");
        this.exclude = Pattern.compile("^\\s*-\\s+(.*)$");
    }

    public Whitelist read(BufferedReader in) throws IOException {
        List<Pattern> includes = new ArrayList<Pattern>();
        List<Pattern> excludes = new ArrayList<Pattern>();

        String line;
        while ((line = in.readLine()) != null) {
            // Trimming first means indented lines and trailing spaces are accepted.
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (comment.matcher(line).matches()) {
                continue;
            }
            Matcher im = include.matcher(line);
            if (im.matches()) {
                Pattern p;
                try {
                    // For "  + /docs/.*  " the trimmed line yields group "/docs/.*", and that
                    // group is trimmed again before compiling.
                    p = Pattern.compile(im.group(1).trim());
                }
                catch (PatternSyntaxException e) {
                    throw new IOException("Invalid include pattern: " + line);
                }
                includes.add(p);
                continue;
            }
            Matcher em = exclude.matcher(line);
            if (em.matches()) {
                Pattern p;
                try {
                    p = Pattern.compile(em.group(1).trim());
                }
                catch (PatternSyntaxException e) {
                    throw new IOException("Invalid exclude pattern: " + line);
                }
                excludes.add(p);
                continue;
            }
            // Lines that are not comments and have no valid sign are rejected rather than skipped.
            throw new IOException("Invalid syntax: " + line);
        }

        return new Whitelist(includes, excludes);
    }

}
