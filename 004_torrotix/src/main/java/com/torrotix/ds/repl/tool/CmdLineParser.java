package com.torrotix.ds.repl.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses command line arguments for options, extras and the next command.
 *
 * Usage:
 * 
 * Instances of this class are mutable.  To parse a set of command line it is
 * necessary to:
 * 
 * - add all of the options
 * - provide an extras instance
 * - pass the argument array to {@link #parse(String[])}
 */
public class CmdLineParser {
    
    /**
     * The command line parse exception.
     */
    static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;
        
        /**
         * Constructs an instance.
         * @param message The message.
         */
        public ParseException(String message) {
            super(message);
        }
    }
    
    /**
     * Command line options.
     */
    private List<CmdLineOption> options;
    
    /**
     * Command line extras.
     */
    private CmdLineExtras extras;
    
    /**
     * Constructs an instance.
     */
    public CmdLineParser() {
        this.options = new ArrayList<CmdLineOption>();
        this.extras = new CmdLineExtras();
    }
    
    /**
     * Positional words found by parse are appended to this instance.
     */
    public void setExtras(CmdLineExtras extras) {
        this.extras = extras;
    }
    
    public CmdLineOption add(CmdLineOption opt) {
        options.add(opt);
        return opt;
    }
    
    /**
     * Creates and registers the option, and returns it so the caller can query it after parsing.
     */
    public CmdLineOption newOption(String name, String abbreviation, int argCount,
            String description) {
        CmdLineOption opt = new CmdLineOption(name, abbreviation, argCount,
                description);
        add(opt);
        return opt;
    }
    
    /**
     * Parses a command line argument array.
     * @param args The argument array.
     * @throws Exception If a parse error occurs.
     */
    public void parse(String[] args) throws Exception {
        // Single left-to-right pass. Options and positional words may be interleaved; a bare "--"
        // ends option scanning, and every later word, even one starting with "-", becomes an
        // extra.
        int i = 0;
        while (i < args.length) {
            String arg = args[i];
            if (arg.equals("--")) {
                i++;
                while (i < args.length) {
                    extras.addExtra(args[i]); 
                    i++;
                }
                break;
            }
            if (arg.startsWith("--")) {
                String name = arg.substring(2);
                // Only full names are accepted after "--"; abbreviations are looked up only after
                // a single dash.
                CmdLineOption opt = getOption(name);
                if (opt == null) {
                    throw new Exception("Unknown option: " + arg);
                }
                opt.setPresent();
                i++;
                i = consumeValues(opt, arg, args, i);    
            }
            else if (arg.startsWith("-")) {
                // A short option must be exactly one character after the dash, so grouped forms
                // like "-ab" and a lone "-" are both rejected.
                if (arg.length() != 2) {
                    throw new Exception("Option too long: " + arg);
                }
                char abbr = arg.charAt(1);
                CmdLineOption opt = getOption(abbr);
                if (opt == null) {
                    throw new Exception("Unknown option: " + arg);
                }
                opt.setPresent();
                i++;
                i = consumeValues(opt, arg, args, i);    
            }
            else {
                extras.addExtra(arg);
                i++;
            }
        }
    }
    
    /**
     * @return The option with the give name or null.
     */
    private CmdLineOption getOption(String name) {
        for (CmdLineOption o : options) {
            if (o.getName().equals(name)) {
                return o;
            }
        }
        return null;
    }
    
    /**
     * @return The option with the give abbreviation or null.
     */
    private CmdLineOption getOption(char abbr) {
        for (CmdLineOption o : options) {
            if (o.getAbbreviation() == abbr) {
                return o;
            }
        }
        return null;
    }
    
    /**
     * Consumes values for an option.
     * @param opt The option.
     * @param arg The command line argument name.
     * @param args The full list of arguments.
     * @param i The value index.
     * @return The new value index.
     * @throws Exception If an parse error occurs.
     */ 
    private int consumeValues(CmdLineOption opt, String arg,
            String[] args, int i) throws Exception {
        int n = 0;
        // Takes exactly argCount following words as values, whatever they look like, so a value
        // may begin with "-". If argCount is 2 and only one word remains, end is clamped to
        // args.length, n is 1, and parsing fails.
        int end = Math.min(args.length, i + opt.getArgCount());
        while (i < end) {
            opt.addValue(args[i]);
            n++;
            i++;
        }
        if (n < opt.getArgCount()) {
            throw new Exception("Missing args for option: " + arg);
        }
        return i;
    }
}
