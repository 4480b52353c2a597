package com.torrotix.ds.repl.tool;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * A command.
 *
 * Command instances have the following lifecyle:
 * - the named options which are being accepted are added to the command
 * - the extra command line words are added
 * - the named options are populated and extras are parsed
 * - the run method is invoked to run the command
 */
public abstract class Cmd {

    /**
     * Named options.
     */
    private List<CmdLineOption> options;

    /**
     * Extra command line words.
     */
    private CmdLineExtras extras;

    /**
     * Connstructs an instance.
     */
    protected Cmd() {
        // Options are registered through add before parsing; help and lookups read this list in
        // insertion order.
        this.options = new ArrayList<CmdLineOption>();
    }

    /**
     * Initializes this object from the command line options.  This method will
     * always be called after {@link #set(CmdLineExtras)} and after the command
     * line arguments have been scanned for options and the extras.
     */
    public abstract void initFromOptions() throws Exception;

    /**
     * Runs this command.  {@link #initFromOptions()} is guaranteed to have
     * been called prior to this method being called.
     */
    public abstract void run() throws Exception;

    /**
     * @return The command name.
     */
    public abstract String getName();

    /**
     * @return The command description.
     */
    public abstract String getDescription();

    /**
     * @return The help text for this command.
     */
    public String getHelp() {
        // Help is the name and description line, followed by an Options block only when at least
        // one option was added.
        Formatter fmt = new Formatter();
        fmt.format("  %s: %s%n", getName(), getDescription());
        if (!getOptions().isEmpty()) {
            fmt.format("    Options:%n");
            for (CmdLineOption o : getOptions()) {
                fmt.format("    %s%n", o.getHelp());
            }
        }
        return fmt.toString();
    }

    /**
     * Called by the command parser to provide the extra words not bound to
     * named options.
     * @param extras The extras.
     */
    public void set(CmdLineExtras extras) {
        this.extras = extras;
    }

    /**
     * Adds a command line option.
     * @param opt The option.
     */
    public void add(CmdLineOption opt) {
        this.options.add(opt);
    }

    /**
     * @return The extras.
     */
    protected CmdLineExtras getExtras() {
        // set must run before a subclass reads the extras; otherwise this fails immediately
        // instead of returning null.
        if (extras == null) {
            throw new RuntimeException("Missing extras");
        }
        return extras;
    }

    /**
     * @return The options.
     */
    protected List<CmdLineOption> getOptions() {
        return options;
    }

    /**
     * @param name The name of the option.
     * @return The option with the given name.
     * @throws RuntimeException If no option has the given name.
     */
    protected CmdLineOption getOption(String name) {
        // Matches the full option name exactly, and the first option added with that name wins. An
        // unregistered name throws rather than returning null, so subclasses can call getValue on
        // the result without a null check.
        for (CmdLineOption o : getOptions()) {
            if (name.equals(o.getName())) {
                return o;
            }
        }
        throw new RuntimeException("Missing option: " + name);
    }
}
