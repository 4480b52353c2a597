/*
 * Parses the command-line arguments into shared option objects and a list of leftover words, takes
 * the first leftover word as the command name, then finds and runs the matching command. The
 * process exits with status 0 on success or 1 on any failure. The constructor registers the
 * options with the parser and hands the same option and extras objects to the commands, so values
 * filled in by parsing are visible to the commands when they run.
 */
package com.torrotix.ds.repl.tool;

import java.util.ArrayList;
import java.util.List;

public class Tool {

    public static void main(String[] args) throws Exception {
        Tool tool = new Tool(args);
        tool.run();
    }

    /**
     * Raw arguments, used by the parser and also scanned directly by isDebug.
     */
    private String[] args;

    /**
     * Receives the words that are not options; the parser and the commands share this one
     * instance, so the command name removed in parse() is no longer there when a command reads the
     * rest.
     */
    private CmdLineExtras extras;

    private CmdLineOption debugOpt;

    private CmdLineOption userOpt;
    private CmdLineOption passwordOpt;
    private CmdLineOption user1Opt;
    private CmdLineOption user2Opt;
    private CmdLineOption password1Opt;
    private CmdLineOption password2Opt;
    private CmdLineOption url1Opt;
    private CmdLineOption url2Opt;
    private CmdLineOption trustCertsOpt;

    private CmdLineParser parser;

    private HelpCmd helpCmd;
    private FindDiscrepancyCmd findDiscrepancyCmd;
    private FetchReplicationStatusCmd fetchReplicationStatusCmd;
    private List<Cmd> commands;
    private String command;

    public Tool(String[] args) {
        this.args = args;

        extras = new CmdLineExtras();

        // global options
        debugOpt = new CmdLineOption("debug", "", 0, "Enable debug mode");

        userOpt = new CmdLineOption("user", "u", 1, "User name");
        passwordOpt = new CmdLineOption("password", "p", 1, "Password");
        user1Opt = new CmdLineOption("user1", "", 1, "User name for URL 1");
        user2Opt = new CmdLineOption("user2", "", 1, "User name for URL 2");
        password1Opt = new CmdLineOption("password1", "", 1, "Password for URL 1");
        password2Opt = new CmdLineOption("password2", "", 1, "Password for URL 2");
        url1Opt = new CmdLineOption("url1", "", 1, "URL 1");
        url2Opt = new CmdLineOption("url2", "", 1, "URL 2");

        trustCertsOpt = new CmdLineOption("trust-certs", "", 0, "Trust all SSL certificates");

        // Every option is registered with the parser, including ones that only some commands use.
        parser = new CmdLineParser();
        parser.setExtras(extras);
        parser.add(debugOpt);
        parser.add(userOpt);
        parser.add(passwordOpt);
        parser.add(user1Opt);
        parser.add(user2Opt);
        parser.add(password1Opt);
        parser.add(password2Opt);
        parser.add(url1Opt);
        parser.add(url2Opt);
        parser.add(trustCertsOpt);

        helpCmd = new HelpCmd();
        findDiscrepancyCmd = new FindDiscrepancyCmd();
        findDiscrepancyCmd.set(extras);
        // The find-discrepancy command gets every option except debug; the replication-status
        // command below gets only trust-certs, user and password.
        findDiscrepancyCmd.add(trustCertsOpt);
        findDiscrepancyCmd.add(userOpt);
        findDiscrepancyCmd.add(passwordOpt);
        findDiscrepancyCmd.add(user1Opt);
        findDiscrepancyCmd.add(user2Opt);
        findDiscrepancyCmd.add(password1Opt);
        findDiscrepancyCmd.add(password2Opt);
        findDiscrepancyCmd.add(url1Opt);
        findDiscrepancyCmd.add(url2Opt);
        fetchReplicationStatusCmd = new FetchReplicationStatusCmd();
        fetchReplicationStatusCmd.set(extras);
        fetchReplicationStatusCmd.add(trustCertsOpt);
        fetchReplicationStatusCmd.add(userOpt);
        fetchReplicationStatusCmd.add(passwordOpt);

        // List order sets the order of the help output and of the name lookup in getCommand.
        commands = new ArrayList<Cmd>();
        commands.add(helpCmd);
        commands.add(findDiscrepancyCmd);
        commands.add(fetchReplicationStatusCmd);
    }

    public void run() {
        try {
            parse();
            Cmd c = getCommand();
            // After printing usage, the help command is still initialized and run like any other
            // command.
            if (c == helpCmd) {
                printHelp();
            }

            c.initFromOptions();
            c.run();
        }
        catch (RuntimeException e) {
            System.err.println("BUG:");
            e.printStackTrace();
            System.exit(1);
        }
        catch (Error e) {
            System.err.println("BUG:");
            e.printStackTrace();
            System.exit(1);
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
            if (isDebug()) {
                e.printStackTrace();
            }
            System.exit(1);
        }
        catch (Throwable e) {
            System.err.println("BUG:");
            e.printStackTrace();
            System.exit(1);
        }

        // Reached only when no exception was thrown.
        System.exit(0);
    }

    private void printHelp() {
        System.out.println("Usage: repl-tool <command> [options]");
        System.out.println();
        System.out.println("Commands:");
        for (Cmd c : commands) {
            System.out.println(c.getHelp());
        }
    }

    private Cmd getCommand() throws Exception {
        for (Cmd c : commands) {
            // Example: "repl-tool foo --debug" leaves "foo" as the command; nothing matches, so
            // the exception below is thrown and run() prints it with a stack trace, then exits
            // with 1.
            if (command.equals(c.getName())) {
                return c;
            }
        }

        throw new Exception("Unrecognized command: " + command);
    }

    private void parse() throws Exception {
        parser.parse(args);

        // get the command
        if (extras.isEmpty()) {
            throw new Exception("No command provided");
        }
        command = extras.removeFirst();
    }

    private boolean isDebug() {
        // A null argument array means debug is off.
        if (args == null) {
            return false;
        }

        for (String s : args) {
            // This checks the raw arguments rather than the parsed option, so debug output also
            // works when parsing itself threw.
            if ("--debug".equals(s)) {
                return true;
            }
        }
        return false;
    }

}
