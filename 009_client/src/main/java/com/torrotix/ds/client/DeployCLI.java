package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.unix.Unix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

public final class DeployCLI {
    // Static init of Logging

    /**
     * A key for getting the log4j configuration file property from system
     * properties.
     */
    static String log4j1ConfigFileProperty = "log4j.configuration";

    /**
     * A key for getting the log4j2 configuration file property from system
     * properties.
     */
    static String log4j2ConfigFileProperty = "log4j2.configurationFile";
    /**
     * Indicates if the client was run with an explicit log4j configuration. If
     * so, avoid doing any work on programmatic configuration.
     */
    static boolean usingExplicitLog4jConfig =
            System.getProperty(log4j1ConfigFileProperty)
                    != null
                    || System.getProperty(log4j2ConfigFileProperty)
                    != null;

    static {
        /*
         * If no other log4j2 configuration is specified as a system property,
         * set up a default configuration which just runs everything to the
         * console at level WARN.
         */

        if (!usingExplicitLog4jConfig) {
            // Runs only when neither log4j1 nor log4j2 configuration property is set. Everything
            // goes to standard output at WARN as "LEVEL - message", for example "WARN - text".
            ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
            // This level applies to log4j's own status messages, not to the application loggers.
            builder.setStatusLevel(Level.WARN);
            builder.setConfigurationName("DefaultConfiguration");
            // create a console appender
            AppenderComponentBuilder appenderBuilder = builder.newAppender("stdout", "CONSOLE")
                    .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
            appenderBuilder.add(builder.newLayout("PatternLayout").addAttribute("pattern", "%level - %message%n"));
            RootLoggerComponentBuilder rootLogger = builder.newRootLogger(Level.WARN);
            rootLogger.add(builder.newAppenderRef("stdout"));
            builder.add(appenderBuilder);
            builder.add(rootLogger);
            Configurator.initialize(builder.build());
        }
    }

    /**
     * This is the name of the flags that is used to get help to display.
     */
    public static final String FLAG_HELP = "help";

    /**
     * Command line flag for verbose mode.
     */
    public static final String FLAG_VERBOSE = "verbose";

    /**
     * Command line flag for debug mode. Turns all logging on to level DEBUG.
     */
    public static final String FLAG_DEBUG = "debug";

    /**
     * Command line flag for debug http mode. Turns on HTTP wire logging.
     */
    public static final String FLAG_DEBUG_HTTP = "debugHttp";

    /**
     * The name of the Proxy Host option.
     */
    public static final String OPTION_PROXY_HOST = "proxyHost";

    /**
     * The name of the Proxy Port option.
     */
    public static final String OPTION_PROXY_PORT = "proxyPort";

    /**
     * The name of the Proxy User option.
     */
    public static final String OPTION_PROXY_USER = "proxyUser";

    /**
     * The name of the Proxy Password option.
     */
    public static final String OPTION_PROXY_PASS = "proxyPassword";

    /**
     * The name of the TorroTix Deploy Web URL option.
     */
    public static final String OPTION_WEB_URL = "weburl";

    /**
     * The name of the TorroTix Deploy Authentication Token option.
     */
    public static final String OPTION_AUTH_TOKEN = "authtoken";

    /**
     * The name of the TorroTix Deploy Username option.
     */
    public static final String OPTION_USERNAME = "username";

    /**
     * The name of the TorroTix Deploy Password option.
     */
    public static final String OPTION_PASSWORD = "password";

    /**
     * Name of options for path to logging configuration file.
     */
    public static final String OPTION_LOGGING_CONF = "loggingConf";

    /**
     * Name of option for whether identity of server should be confirmed.
     * <strong>Note:</strong> Nothing should ever set this to false unless they know
     * what they are doing. Use this to perform intentionally insecure work.
     */
    public static final String OPTION_VERIFY_IDENTITY = "verifyServerIdentity";

    /*
     * Environment Variables
     */

    /**
     * The name of the Proxy Host property in the environment.
     */
    public static final String ENV_PROXY_HOST = "proxyHost";

    /**
     * The name of the Proxy Port property in the environment.
     */
    public static final String ENV_PROXY_PORT = "proxyPort";

    /**
     * The name of the Proxy User property in the environment.
     */
    public static final String ENV_PROXY_USER = "proxyUser";

    /**
     * The name of the Proxy Password property in the environment.
     */
    public static final String ENV_PROXY_PASS = "proxyPassword";

    /**
     * The name of logging configuration file property in the environment.
     */
    public static final String ENV_LOGGING_CONF = "loggingConf";

    /**
     * The name of the TorroTix Deploy Web URL property in the environment.
     */
    public static final String ENV_WEB_URL = "DS_WEB_URL";

    /**
     * The name of the TorroTix Deploy Authentication Token property in the
     * environment.
     */
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";

    /**
     * The name of the TorroTix Deploy Username property in the environment.
     */
    public static final String ENV_USERNAME = "DS_USERNAME";

    /**
     * The name of the TorroTix Deploy Password property in the environment.
     */
    public static final String ENV_PASSWORD = "DS_PASSWORD";

    /**
     * Name of environment variable to determine whether server identity should
     * be confirmed. If either UC_TLS_VERIFY_CERTS or verifyServerIdentity is set to
     * the string 'false', then no server identity checks will occur. This may
     * result in username and password being stolen by a malicious server program
     * pretending to be an actual TorroTix Deploy server.
     */
    public static final String ENV_VERIFY_IDENTITY = "UC_TLS_VERIFY_CERTS";

    /**
     * The full name of the product.
     */
    public static final String PRODUCT_NAME_NORMAL = "TorroTix Deploy";

    /**
     * The short name of the product.
     */
    public static final String PRODUCT_NAME_SIMPLE = "ucd";

    /**
     * The name of the script that is run to invoke the command line client.
     */
    public static final String CLI_SCRIPT_NAME = "udclient";

    /**
     * Username that marks the password as holding an auth token.
     */
    public static final String AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";

    /**
     * Main execution point for DeployCLI.
     *
     * @param args the args from the command line
     */
    public static void main(String[] args) {
        // Verbose starts out true, so a failure while parsing the command line still prints a full
        // stack trace. It becomes false only after parsing succeeds without the verbose flag.
        boolean verbose = true;

        int exitCode;
        try {
            if (args.length == 0) {
                // Running with no arguments prints the general help and exits with 0.
                System.out.println(new ClientConfiguration(null).toHelp());
                exitCode = 0;
            }
            else {
                // Parse command line.
                CommandLineParser parser = new CommandLineParser();
                ParsedCommandLine parsedCommandLine =
                        parser.parse(args, System.getenv());

                // The verbose flag must be read before the logging setup, because debug may force
                // it back on below.
                verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);
                /* ignore attempts to set logging conf file at command line if
                 * log4j configuation was set as a system property. */
                if (!usingExplicitLog4jConfig) {
                    /*
                     * Set up logging based on log4j2 config file passed in at
                     * command line if logging config wasn't set with a system
                     * property.
                     */
                    String log4j2Configuration = parsedCommandLine.getOptionValue(
                            OPTION_LOGGING_CONF, null, ENV_LOGGING_CONF, null, false);
                    // The flag is set only after reconfigure returns. Any failure to read or parse
                    // the file leaves the static default configuration in place.
                    if (!StringUtil.isEmpty(log4j2Configuration)) {
                        try {
                            File log4j2ConfigurationFile = new File(log4j2Configuration);
                            ConfigurationSource source = new ConfigurationSource(
                                    new FileInputStream(log4j2ConfigurationFile),
                                    log4j2ConfigurationFile);
                            Configuration conf = ConfigurationFactory.getInstance().getConfiguration(null, source);
                            Configurator.reconfigure(conf);
                            // if we got to this point, do not reconfigure
                            usingExplicitLog4jConfig = true;
                        }
                        catch (Exception e) {
                            /*
                             * We'll reach this point if we don't have log4j2
                             * libraries in the classpath or if the configuration
                             * file passed in is invalid. Ignore any exceptions
                             * and depend on the default log4j2 configuration.
                             */

                            /*
                             * TODO investigate ways to check errors more
                             * thoroughly using StatusLogger.
                             */
                        }
                    }
                }
                // This is checked again because a loggingConf file applied just above also sets
                // the flag. The debug and debugHttp flags are then ignored, as they are for a
                // system-property configuration.
                if (!usingExplicitLog4jConfig) {
                    /* ignore debug parameters if log4j config was set using
                     * system property. */
                    boolean debug = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG);
                    boolean debugHttp = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG_HTTP);

                    // Disable the warning about unreadable headers.  We'll do this using the debug or degubHttp params.
                    if (debug || debugHttp) {
                        // Header logging is held at WARN in both debug modes, so root DEBUG does
                        // not turn it on.
                        Configurator.setLevel("org.apache.http.headers", Level.WARN);
                    }

                    // Debug swaps the WARN console appender for one with thread, logger and
                    // elapsed-time fields and lowers the root level to DEBUG. Wire logging stays
                    // at WARN unless debugHttp is also set.
                    if (debug) {
                        verbose = true; // debug turns on verbose
                        // Set the root logger to DEBUG.
                        LoggerContext lc = (LoggerContext) LogManager.getContext(false);
                        Configuration conf = lc.getConfiguration();
                        Logger rootLogger = lc.getRootLogger();
                        // remove the original appender
                        ConsoleAppender origConsole = (ConsoleAppender) conf.getAppender("stdout");
                        // The stdout appender comes from the static default configuration. The
                        // null check covers a configuration without it.
                        if (origConsole != null) {
                            rootLogger.removeAppender(origConsole);
                        }

                        // create a console appender with a CLI specific pattern
                        String debugPattern = "%r [%threadName] %level %logger %x - %message%n";
                        PatternLayout pl = PatternLayout.newBuilder().withConfiguration(conf).withPattern(debugPattern).build();
                        ConsoleAppender console = ConsoleAppender.newBuilder().setName("stdout-debug")
                                .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                                .setLayout(pl)
                                .build();
                        console.start();
                        // Add the CLI specific appender to the root logger.
                        conf.addAppender(console);
                        rootLogger.addAppender(console);
                        Configurator.setRootLevel(Level.DEBUG);
                        // There is a ton of wire logging, keep it off if we aren't debugging http.
                        if (!debugHttp) {
                            Configurator.setLevel("org.apache.http.wire", Level.WARN);
                        }
                    }

                    // DebugHttp alone sets only the wire logger to DEBUG. The root logger and
                    // console pattern stay at their defaults.
                    if (debugHttp) {
                        Configurator.setLevel("org.apache.http.wire", Level.DEBUG);
                    }

                }
                
                String authToken = null;
                
                // Get required info.
                // noLog - don't log server url
                parsedCommandLine.getOptionValue(OPTION_WEB_URL, null, ENV_WEB_URL, null, true);
                String authTokenOption = parsedCommandLine.getOptionValue(OPTION_AUTH_TOKEN, null, ENV_AUTH_TOKEN, null, false);
                String username = parsedCommandLine.getOptionValue(OPTION_USERNAME, null, ENV_USERNAME, null, false);
                String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD, null, ENV_PASSWORD, null, false);
                String verifyServerIdentity = parsedCommandLine.getOptionValue(OPTION_VERIFY_IDENTITY, null, ENV_VERIFY_IDENTITY, null, false);
                
                // An explicit auth token wins over username and password. The option is read as a
                // file path if such a file exists, otherwise as the literal token. Any given
                // username or password is replaced by the marker username and a {"token": ...}
                // JSON password. Trailing newlines from a file are removed.
                if (authTokenOption != null) {
                    File specAuthTokenFile = new File(authTokenOption);
                    if (specAuthTokenFile.isFile()) {
                        // Set authToken to the value read in from the file
                        authToken = StringUtils.stripEnd(IO.readTextFile(specAuthTokenFile), "\r\n");
                    }
                    else {
                        authToken = authTokenOption;
                    }
                    username = AUTH_TOKEN_USERNAME;
                    JSONObject tokenJson = new JSONObject();
                    tokenJson.put("token", authToken);
                    password = tokenJson.toString();
                }
                else {
                    // Without an explicit token, a token saved by a previous login in
                    // ~/.ucd/authToken still overrides any username and password given. It also
                    // carries the local user name and primary IPv4 address.
                    File userHome = new File(System.getProperty("user.home"));
                    File uDeploy = new File(userHome, ".ucd");
                    File authTokenFile = new File(uDeploy, "authToken");
                    if (authTokenFile.isFile()) {
                        authToken = IO.readTextFile(authTokenFile);
                    }
                    if (authToken != null) {
                        username = AUTH_TOKEN_USERNAME;
                        JSONObject tokenJson = new JSONObject();
                        // Repeatedly delete one trailing newline character.
                        while (authToken.endsWith("\n") || authToken.endsWith("\r")) {
                            // One character is removed per pass, so "abc\r\n" becomes "abc\r" and
                            // then "abc".
                            authToken = authToken.substring(0, authToken.length() - 1);
                        }
                        tokenJson.put("token", authToken);
                        tokenJson.put("sysUser", System.getProperty("user.name"));
                        tokenJson.put("host", getPrimaryIPv4());
                        password = tokenJson.toString();
                    }
                    // Prompting happens only on the path without an explicit token, when neither
                    // an option, the environment nor a saved token supplied a value.
                    if (username == null) {
                        System.out.println(
                                "Username not passed as command line property username or set in environment, " + ENV_USERNAME);
                        if (System.console() == null) {
                            throw new MissingRequiredParameterException("Username was not provided.");
                        }
                        username = System.console().readLine("Username : ");
                    }
                    if (password == null) {
                        System.out.println(
                                "Password not passed as command line property password or set in environment, " + ENV_PASSWORD);
                        password = String.valueOf(System.console().readPassword("Password : "));
                    }
                }
                // Stuff username/password back into parsedCommandLine.
                // It would probably be better to use a profile similar to the way maven handles this.
                parsedCommandLine.setOptionValue(OPTION_USERNAME, username);
                parsedCommandLine.setOptionValue(OPTION_PASSWORD, password);
                // The token has already been folded into the password, so it is cleared to leave
                // only the username and password pair for the command.
                parsedCommandLine.setOptionValue(OPTION_AUTH_TOKEN, null);
                parsedCommandLine.setOptionValue(OPTION_VERIFY_IDENTITY, verifyServerIdentity);

                DeployCLI main = new DeployCLI();

                exitCode = main.execute(parsedCommandLine, System.out, System.err, System.in);
            }
        }
        catch (MissingRequiredParameterException e) {
            // Missing parameters print only the exception text to standard output, with no stack
            // trace even in verbose mode.
            exitCode = 1;
            System.out.println(e.toString());
        }
        catch (Exception e) {
            exitCode = 1;

            if (verbose) {
                e.printStackTrace();
            }

            // Falls back to the exception's toString when the message is null or empty.
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
            System.err.println(msg);

            if (!verbose) {
                System.out.println(" Retry with --verbose flag for more info.");
            }
        }

        // The process always exits here, with 0 on success or 1 on any failure.
        System.exit(exitCode);
    }

    /**
     * @return A String[] with all IP addresses excluding link local on the system.
     */
    private static String[] getAllIPs() {
        List<String> ips = new ArrayList<>();
        List<String> result = new ArrayList<>();
        try {
            // Addresses gathered before a SocketException are kept, so the list may be partial or
            // empty.
            for (NetworkInterface interfaz : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inet : Collections.list(interfaz.getInetAddresses())) {
                    ips.add(inet.getHostAddress());
                }
            }
        }
        catch (SocketException e) {
            // Some platforms do not allow to query the network interface status; keep what was gathered.
        }

        // Loop through all IPs and remove link local addresses.
        for (String ip : ips) {
            // Link-local addresses are recognised only by these text prefixes, for IPv4 169.254/16
            // and IPv6 fe80.
            if (ip.startsWith("169.254") || ip.startsWith("fe80:")) {
                continue; // link local
            }

            result.add(ip);
        }

        return result.toArray(new String[0]);
    }

    private static String[] getAllIPv4s() {
        String[] ips = getAllIPs();
        List<String> result = new ArrayList<String>();
        for (String ip : ips) {
            if (ip.split("\\.").length == 4) {
                result.add(ip);
            }
        }
        return result.toArray(new String[0]);
    }

    private static String getPrimaryIPv4() {
        String result = null;
        String[] ips = getAllIPv4s();
        for (String ip : ips) {
            // The first address that passes wins, in interface enumeration order. The result is
            // null when no address remains, and that null is then put into the token JSON as the
            // host.
            if (!ip.equals("localhost") && !ip.equals("127.0.0.1")) {
                result = ip;
                break;
            }
        }
        return result;
    }

    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, InputStream in) throws Exception {
        int exitCode;

        // Determine which command to execute.
        String commandName = parsedCommandLine.getCommandName();

        // Get the configuration.
        ClientConfigurationDownloaderFactory clientConfigDownloaderFactory = ClientConfigurationDownloaderFactory.getInstance();
        ClientConfigurationDownloader configDownloader = clientConfigDownloaderFactory.createClientConfigurationDownloader();

        String baseURL = parsedCommandLine.getOptionValue(OPTION_WEB_URL, null, ENV_WEB_URL, null, true); // noLog - don't log server url
        HttpClientBuilder2 builder = HttpClientBuilderFactory.newBuilder(parsedCommandLine);

        CloseableHttpClient client = builder.buildClient();

        // Logout tolerates a failed configuration download.
        if ("logout".equals(commandName)) {
            try {
                // We run the command to invalidate the auth token.
                ClientConfiguration config = configDownloader.download(client, baseURL);
                // All commands require a command configuration.
                ClientCommand cmd = config.getCommandConfig(commandName);
                // If the user used -help or the command is only -help, then print the command help.
                if (parsedCommandLine.isPrintHelpAndExit()) {
                    exitCode = 0;
                    config.printHelp(out, parsedCommandLine.getCommandName());
                }
                else {
                    int responseCode = doLogout(parsedCommandLine, out, err, cmd, client);
                    // Determine the exit code.
                    if (responseCode >= 200 && responseCode < 300) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
            catch (Exception e) {
                // The logout failed, but we wanted to delete the token anyway.
                deleteAuthTokenFile();
                // Let's log out the user without telling them something is wrong.
                exitCode = 0;
            }
        }
        else {
            ClientConfiguration config;

            try {
                config = configDownloader.download(client, baseURL);
            }
            catch (SecurityException e) {
                // A SecurityException from the configuration download removes the stored token.
                // The message is printed only when a file was actually deleted, and the exception
                // is always rethrown.
                boolean deletedAuthToken = deleteAuthTokenFile();
                if (deletedAuthToken) {
                    out.println("The existing session has been closed. Please log in again to re-establish it.");
                }
                throw e;
            }

            // If the user used -help or the command is only -help, then print the command help.
            if (parsedCommandLine.isPrintHelpAndExit()) {
                exitCode = 0;
                config.printHelp(out, parsedCommandLine.getCommandName());
            }

            // Command to invoke.
            else {
                // All commands require a command configuration.
                ClientCommand cmd = config.getCommandConfig(commandName);
                // Help is handled before this check, so help for an unknown command does not reach
                // this exception.
                if (cmd == null) {
                    throw new UnknownCommandException("Unknown command: " + commandName);
                }
                
                // Template output ends the command with exit code 0 whether or not a template
                // exists. The command itself is never run.
                if (parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_TEMPLATE)) {
                    if (cmd.getTemplate() != null) {
                        String templateText = cmd.getTemplate();
                        String prettyTemplate = templateText;
                        
                        try {
                            // JSON objects and arrays are re-indented by two spaces. A template
                            // that is a bare JSON scalar, or not JSON at all, is printed
                            // unchanged.
                            JSONTokener json = new JSONTokener(templateText);
                            Object jsonToken = json.nextValue();
                            if (jsonToken instanceof JSONObject) {
                                prettyTemplate = ((JSONObject) jsonToken).toString(2);
                            }
                            else if (jsonToken instanceof JSONArray) {
                                prettyTemplate = ((JSONArray) jsonToken).toString(2);
                            }
                        }
                        catch (JSONException e) {
                            // not JSON, let's keep templateText as is
                            prettyTemplate = templateText;
                        }
                        
                        if (parsedCommandLine.getFileName() != null) {
                            // FileOutputStream truncates an existing file of that name.
                            try (OutputStream output = new FileOutputStream(parsedCommandLine.getFileName());
                                 PrintStream fileOut = new PrintStream(output);) {
                                fileOut.println(prettyTemplate);
                                out.println("Template written to file " + parsedCommandLine.getFileName());
                            }
                        }
                        else {
                            out.println(prettyTemplate);
                        }
                    }
                    else {
                        out.println("No template is available for the command " + cmd.getName());
                    }
                    exitCode = 0;
                }
                // Commands that do not take input will accept the inputStream of the parent process.
                else {
                    int responseCode = 0;
                    InputStream input = null;
                    File fileInput = null;
                    boolean standardCommand = true; // Simple Flag to determine if we execute this command below.

                    // Handle login as a special case because we need to save the authToken it returns.
                    if (commandName.equals("login")) {
                        standardCommand = false;
                        responseCode = doLogin(parsedCommandLine, err, cmd, client);
                    }
                    else if (commandName.equals("addVersionFiles")) {
                        standardCommand = false;
                        responseCode = doAddVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (commandName.equals("downloadVersionArtifacts")) {
                        standardCommand = false;
                        responseCode = doDownloadVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (parsedCommandLine.getFileName() != null) {
                        fileInput = new File(parsedCommandLine.getFileName());
                    }
                    else if (parsedCommandLine.isReadFromInputStream()) {
                        input = in;
                    }
                    else if (isSetPropertyCommand(commandName)) {
                        // Create input stream for sending here.
                        Map<String, Set<String>> options = parsedCommandLine.getOptMap();
                        JSONObject json = new JSONObject(); // TODO: Add parsing back to command.
                        for (String option : options.keySet()) {
                            // TODO: Does this work for properties with multiple values?
                            json.put(option, parsedCommandLine.getOptionValue(option, false));
                        }
                        input = new ByteArrayInputStream(json.toString().getBytes(Charset.forName("UTF-8")));
                    }

                    // Simple flag to skip execution when doing a task on our own like a multipart file operation.
                    if (standardCommand) {
                        // Both input and fileInput may be null here, for commands that take no
                        // body.
                        responseCode = cmd.execute(parsedCommandLine, out, err, input, fileInput);
                    }

                    // Determine the exit code.
                    if (responseCode >= 200 && responseCode < 300) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
        }

        return exitCode;
    }

    private int doLogin(ParsedCommandLine parsedCommandLine, PrintStream err, ClientCommand cmd, HttpClient client)
            throws Exception {
        int responseCode = 0;
        InputStream loginInput;
        JSONObject tokenJson = new JSONObject();
        tokenJson.put("sysUser", System.getProperty("user.name"));
        tokenJson.put("host", getPrimaryIPv4());

        String inputString = tokenJson.toString();
        loginInput = new ByteArrayInputStream(inputString.getBytes());
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".ucd");
        uDeploy.mkdirs();
        File authTokenFile = new File(uDeploy, "authToken");
        // The login command writes to a buffer first. Only a successful response replaces the
        // stored token, which later runs read back in main.
        ByteArrayOutputStream tokenOut = new ByteArrayOutputStream();
        try (PrintStream pStream = new PrintStream(tokenOut)) {
            responseCode = cmd.execute(parsedCommandLine, pStream, err, loginInput, null);
        }
        if (responseCode >= 200 && responseCode < 300) {
            authTokenFile.createNewFile();
            // Remove group and other access to the token file before the token is written.
            Unix unix = new Unix();
            if (unix.isUnix()) {
                unix.chmod(authTokenFile, "go-wrx");
            }
            else {
                authTokenFile.setReadable(false, false);
                authTokenFile.setReadable(true, true);
                authTokenFile.setWritable(false, false);
                authTokenFile.setWritable(true, true);
            }
            try (PrintStream pStream = new PrintStream(authTokenFile)) {
                tokenOut.writeTo(pStream);
            }
        }
        //TODO: How does this affect users running multiple processes?
        //       We should probably do a chmod and a file permissions check on each invocation.
        return responseCode;
    }

    private int doLogout(ParsedCommandLine parsedCommandLine, PrintStream out,
                         PrintStream err, ClientCommand cmd, HttpClient client) throws FileNotFoundException, Exception {
        int result = 0; // Default result response code is success.

        String username = parsedCommandLine.getOptionValue(OPTION_USERNAME, true);
        String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD, true); // noLog - don't log password

        InputStream logoutInput = null;

        // Only the marker username sends a body. The password then holds the token JSON built in
        // main and is posted as the logout input. Plain credentials skip the server call and keep
        // the result at 200-class success (0 is returned).
        if (username.equals(AUTH_TOKEN_USERNAME)) { // If we are using an auth token, we know the password is the auth token.
            logoutInput = new ByteArrayInputStream(password.getBytes());

            result = cmd.execute(parsedCommandLine, out, err, logoutInput, null);
            // Note: The result status will be error codes like 401 in case of an invalid or already deleted token.
        }
        
        // Delete the user token file.
        deleteAuthTokenFile();
        
        return result;
    }
    
    private boolean deleteAuthTokenFile() {
        // Returns false when the file does not exist or could not be deleted.
        boolean result = false; // true if the file was deleted during the operation
        
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".ucd");
        File authTokenFile = new File(uDeploy, "authToken");
        if (authTokenFile.exists()) {
            result = authTokenFile.delete();
        }
        
        return result;
    }

    private int doAddVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, ClientCommand cmd,
                                  HttpClient client) throws Exception {
        int result = 200;

        ClientConfiguration config = cmd.getConfig();
        // The same URL option used by main is read here through the configuration's option name.
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        @SuppressWarnings("deprecation")
        String component = parsedCommandLine.getOptionValue("component", false);
        @SuppressWarnings("deprecation")
        String version = parsedCommandLine.getOptionValue("version", true);
        String baseDir = parsedCommandLine.getOptionValue("base", true);
        String offset = parsedCommandLine.getOptionValue("offset", false);
        Set<String> includes = parsedCommandLine.getOptionValues("include", false);
        Set<String> excludes = parsedCommandLine.getOptionValues("exclude", false);
        // Only "true", in any letter case, enables this. A missing option yields false.
        boolean saveExecuteBits = Boolean.valueOf(parsedCommandLine.getOptionValue("saveExecuteBits", false));
        /*
         * Don't add in an encoding flag here.
         * We must automatically detect file encoding when adding a file to a
         * version because there may be multiple files with different encodings
         * coming in.
         */
        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

        File baseDirFile = new File(baseDir);
        if (!baseDirFile.isDirectory()) {
            throw new IllegalArgumentException("The given base directory is not a directory.");
        }

        // Without include patterns every file under the base directory is matched. Without exclude
        // patterns nothing is removed.
        if (includes == null) {
            includes = Collections.singleton("**/*");
        }

        if (excludes == null) {
            excludes = Collections.emptySet();
        }

        /* <notes>
         * this used to be where we tried to automatically detect file types.
         * at this time, we just set it blank, however, later enhancements
         * may be able to fix this
         * </notes> */
        Charset charset = null;
        String[] extensions = new String[0];

        // Determine if they gave us a version id or a version name and throw an error if we need a component to look by name.
        try {
            // Any string UUID.fromString accepts is treated as a version id. Anything else is a
            // version name and needs a component to be resolved.
            UUID.fromString(version);
        }
        catch (IllegalArgumentException e) { // version is not an id, so it is a name
            if (StringUtil.isEmpty(component)) {
                throw new MissingRequiredParameterException("Version name was given, but no component value was provided.");
            }
        }

        AddVersionFilesCommand command = new AddVersionFilesCommand(baseUrl, client, component, version, baseDirFile, offset,
                includes.toArray(new String[includes.size()]),
                excludes.toArray(new String[excludes.size()]), saveExecuteBits,
                verbose, charset, extensions);
        command.execute();
        return result;
    }

    private int doDownloadVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, ClientCommand cmd,
                                       CloseableHttpClient client) throws Exception {
        int result = 200;

        ClientConfiguration config = cmd.getConfig();
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        @SuppressWarnings("deprecation")
        String component = parsedCommandLine.getOptionValue("component", false);
        @SuppressWarnings("deprecation")
        String version = parsedCommandLine.getOptionValue("version", true);
        String location = parsedCommandLine.getOptionValue("location", false);
        String singleFilePath = parsedCommandLine.getOptionValue("singleFilePath", false);

        // Determine if they gave us a version id or a version name and throw an error if we need a component to look by name.
        try {
            UUID.fromString(version);
        }
        catch (IllegalArgumentException e) { // version is not an id, so it is a name
            if (StringUtil.isEmpty(component)) {
                throw new MissingRequiredParameterException("Version name was given, but no component value was provided.");
            }
        }

        DownloadVersionFilesCommand command = new DownloadVersionFilesCommand(baseUrl, client, component, version, location, singleFilePath);
        command.execute();
        return result;
    }

    private boolean isSetPropertyCommand(String propertyName) {
        // Names are matched exactly and case-sensitively. Any other command gets no generated JSON
        // body.
        return propertyName.equals("setAgentProperty") ||
                propertyName.equals("setApplicationProperty") ||
                propertyName.equals("setComponentProperty") ||
                propertyName.equals("setComponentEnvironmentProperty") ||
                propertyName.equals("setEnvironmentProperty") ||
                propertyName.equals("setResourceProperty") ||
                propertyName.equals("setSystemProperty") ||
                propertyName.equals("setVersionProperty");
    }
}
