/*
 * Parses command-line arguments in one left-to-right pass. Each dashed word is looked up through
 * ClientConfiguration.getFlag: a known flag is recorded alone, and anything else is an option that
 * consumes the following argument as its value. A bare "-" marks that input comes from a stream.
 * The first two undashed words are the command name and then the file name. Everything is bundled
 * with the caller's environment map into a ParsedCommandLine.
 */
package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses a command line.
 */
class CommandLineParser {
    
    public CommandLineParser() {}
    
    ParsedCommandLine parse(String[] args, Map<String, String> envMap) throws Exception {
        String cmdName = null;
        String fileName = null;
        boolean readFromInputStream = false;
        // Values are kept in a set per option, so "--tag a --tag b --tag a" yields {a, b} with
        // duplicates dropped and order lost.
        Map<String, Set<String>> optMap = new HashMap<String, Set<String>>();
        // Flags keep their order and any repeats.
        List<String> flagList = new ArrayList<String>();
        
        for (int a = 0 ; a < args.length ; a++) {
            if (args[a].startsWith("--")) {
                String propName = args[a].substring(2);
                // Single- and double-dash forms are handled identically, and the dashes are
                // stripped before the lookup.
                ClientCommandFlag flag = ClientConfiguration.getFlag(propName);
                if (flag != null) {
                    flagList.add(propName);
                }
                else {
                    if (a + 1 < args.length) {
                        // The next argument is taken as the value even if it starts with a dash,
                        // so "--name -x" gives name the value "-x".
                        a++;
                        String propValue = args[a];
                        
                        Set<String> values = optMap.get(propName);
                        if (values == null) {
                            values = new HashSet<String>();
                            optMap.put(propName, values);
                        }
                        values.add(propValue);
                    }
                    else {
                        // Raised only when an option is the last argument and no value follows it.
                        throw new Exception("Option has no value: " + args[a]);
                    }
                }
            }
            else if (args[a].startsWith("-")) {
                // A lone "-" sets the stream-input marker and consumes nothing. Repeating it has
                // no further effect.
                if (args[a].length() == 1) {
                    readFromInputStream = true;
                }
                else {
                    String propName = args[a].substring(1);
                    ClientCommandFlag flag = ClientConfiguration.getFlag(propName);
                    if (flag != null) {
                        flagList.add(propName);
                    }
                    else {
                        if (a + 1 < args.length) {
                            a++;
                            String propValue = args[a];
                            Set<String> values = optMap.get(propName);
                            if (values == null) {
                                values = new HashSet<String>();
                                optMap.put(propName, values);
                            }
                            values.add(propValue);
                        }
                        else {
                            throw new Exception("Option has no value: " + args[a]);
                        }
                    }
                }
            }
            else {
                // Example: "get a.xml b" sets the command to "get" and the file name to "a.xml",
                // then fails on "b".
                if (cmdName == null || fileName == null) {
                    if (cmdName != null) {
                        fileName = args[a];
                    }
                    else {
                        cmdName = args[a];
                    }
                }
                else {
                    throw new Exception("Illegal argument: " + args[a]);
                }
            }
        }
        
        // The command and file names stay null when not given, and an empty argument array yields
        // an empty map and list.
        return new ParsedCommandLine(cmdName, fileName, readFromInputStream, optMap, envMap, flagList);
    }
}
