/*
 * Command named help with no options and empty init and run steps, so its getHelp output is only
 * the line "  help: print help".
 */
package com.torrotix.ds.repl.tool;

/**
 * Help command.
 */
public class HelpCmd extends Cmd {

    @Override
    public void initFromOptions() throws Exception {
    }
    
    @Override
    public void run() throws Exception {
    }
    
    @Override
    public String getName() {
        return "help";
    }
    
    @Override
    public String getDescription() {
        return "print help";
    }
}
