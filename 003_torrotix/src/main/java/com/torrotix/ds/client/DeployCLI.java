/*
 * Runs the command-line client. main works out the server URL and credentials from options,
 * environment variables or the token file ~/.udeploy/authToken, then execute gets a
 * ClientConfiguration from ClientConfigurationDownloader and runs the named command. Credentials
 * take one of two forms: an auth token wrapped in a JSON object and sent as the password under a
 * fixed username, or a plain username and password, asked for at the console if missing. login,
 * logout, addVersionFiles and downloadVersionArtifacts are handled by private methods here; any
 * other command goes to its ClientCommand, with input read from a file or standard input. The
 * token file is state shared across runs: doLogin writes it, main reads it, and logout or a
 * SecurityException deletes it.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.codehaus.jettison.json.JSONObject;

public final class DeployCLI {
    //*********************************************************************************************
    //  Defaults
    //*********************************************************************************************

    public static final String FLAG_HELP = "help";
    /**
     * main checks ClientConfiguration.FLAG_VERBOSE for the flag itself; this name only appears in
     * the retry hint printed after an error.
     */
    public static final String FLAG_VERBOSE = "verbose";

    public static final String OPTION_WEB_URL = "weburl";
    public static final String OPTION_AUTH_TOKEN = "authtoken";
    public static final String OPTION_USERNAME = "username";
    public static final String OPTION_PASSWORD = "password";

    /**
     * Environment variable names that main passes as the fallback for each matching option above
     * when the option is not on the command line.
     */
    public static final String ENV_WEB_URL = "DS_WEB_URL";
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";
    public static final String ENV_USERNAME = "DS_USERNAME";
    public static final String ENV_PASSWORD = "DS_PASSWORD";

    public static final String PRODUCT_NAME_NORMAL = "uDeploy";
    public static final String PRODUCT_NAME_SIMPLE = "udeploy";
    public static final String CLI_SCRIPT_NAME = "udclient";

    /**
     * Username sent when the password carries a JSON token object instead of a real password;
     * doLogout compares against it to decide whether to contact the server.
     */
    public final static String AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";

    //*********************************************************************************************
    //  Main program
    //*********************************************************************************************

    /**
     * Start here.
     *
     * @param args
     *           The command-line arguments.
     */
    @SuppressWarnings({ "deprecation", "static-access" })
    public static void main(String[] args) {
        // Perform loggers initialization
        Logger.getRootLogger().addAppender(
            new WriterAppender(new SimpleLayout(), System.out));
        // Only warnings and above reach the console appender, so normal runs print just the
        // command output.
        Logger.getRootLogger().setLevel(Level.WARN);
        // Raises HttpMethodBase to ERROR so its warnings are hidden even though the root level
        // allows WARN.
        Logger.getLogger(HttpMethodBase.class).setLevel(Level.ERROR);

        int exitCode;
        // Starts as true so that a failure while parsing, before the flag has been read, still
        // prints the full stack trace.
        boolean verbose = true;
        try {
            CommandLineParser parser = new CommandLineParser();

            // The environment map is handed over so that later option lookups can fall back to the
            // DS_* variables.
            ParsedCommandLine parsedCommandLine = parser.parse(args, System.getenv());

            verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

            String authToken = null;
            // Throws MissingRequiredParameterException when neither the option nor the variable is set.
            String baseURL = parsedCommandLine.getOptionValue(
                    OPTION_WEB_URL, null, ENV_WEB_URL, null, true);

            // Optional; the value may be the path of a file holding the token or the token text
            // itself.
            String authTokenOption = parsedCommandLine.getOptionValue(
                    OPTION_AUTH_TOKEN, null, ENV_AUTH_TOKEN, null, false);

            String username = parsedCommandLine.getOptionValue(
                    OPTION_USERNAME, null, ENV_USERNAME, null, false);
            String password = parsedCommandLine.getOptionValue(
                    OPTION_PASSWORD, null, ENV_PASSWORD, null, false);


            // An explicit token beats both the username/password options and the stored token
            // file.
            if (authTokenOption != null) {
                File specAuthTokenFile = new File(authTokenOption);

                // If the value names an existing file, its contents are the token; otherwise the
                // value itself is used as the token.
                if (specAuthTokenFile.isFile()) {
                    authToken = IO.readTextFile(specAuthTokenFile);
                    // Remove trailing '\n' and '\r' characters if present
                    while (authToken.endsWith("\n") || authToken.endsWith("\r")) {
                        // Strips line endings one character at a time, e.g. "abc\r\n" becomes
                        // "abc\r" and then "abc".
                        authToken = authToken.substring(0, authToken.length() - 1);
                    }
                }
                else {
                    authToken = authTokenOption;
                }

                username = AUTH_TOKEN_USERNAME;

                // build JSON from authToken for password
                JSONObject tokenJson = new JSONObject();
                tokenJson.put("token", authToken);

                // For token "abc" the password becomes {"token":"abc"}, which the server receives
                // together with AUTH_TOKEN_USERNAME.
                password = tokenJson.toString();
            }
            else {
                // No explicit token, so look for the token that a successful login stored in
                // ~/.udeploy/authToken.
                File userHome = new File(System.getProperty("user.home"));
                File uDeploy = new File(userHome, ".udeploy");
                File authTokenFile = new File(uDeploy, "authToken");
                if (authTokenFile.isFile()) {
                    authToken = IO.readTextFile(authTokenFile);
                }

                // A stored token replaces any username and password given by option or
                // environment.
                if (authToken != null) {
                    username = AUTH_TOKEN_USERNAME;

                    JSONObject tokenJson = new JSONObject();
                    // Remove trailing '\n' and '\r' characters if present
                    while (authToken.endsWith("\n") || authToken.endsWith("\r")) {
                        authToken = authToken.substring(0, authToken.length() - 1);
                    }

                    tokenJson.put("token", authToken);
                    // Unlike an explicit token, the stored-token JSON also carries the local OS
                    // user and primary IPv4 address, the same two fields doLogin sends when it
                    // creates the token.
                    tokenJson.put("sysUser", System.getProperty("user.name"));
                    tokenJson.put("host", getPrimaryIPv4());
                    password = tokenJson.toString();
                }

                // Prompting only happens on this branch, when no token of either kind was found.
                if (username == null) {
                    System.out.println("Username not passed as command line property "
                            + OPTION_USERNAME + " or set in environment, " + ENV_USERNAME);
                    // Without an interactive console, such as when input is piped, this fails
                    // instead of prompting.
                    if (System.console() == null) {
                        throw new MissingRequiredParameterException("Username was not provided.");
                    }
                    username = System.console().readLine("Username : ");
                }
                if (password == null) {
                    System.out.println("Password not passed as command line property "
                            + OPTION_PASSWORD + " or set in environment, " + ENV_PASSWORD);
                    // readPassword does not echo what is typed.
                    password = String.valueOf(System.console().readPassword("Password : "));
                }
            }

            // Writes the resolved credentials back into the parsed options so that commands
            // reading options see the same values that were passed to the constructor.
            parsedCommandLine.setOptionValue(OPTION_USERNAME, username);
            parsedCommandLine.setOptionValue(OPTION_PASSWORD, password);

            // clear the authToken option and set the username and password.
            parsedCommandLine.setOptionValue(OPTION_AUTH_TOKEN, null);

            // baseURL is non-null here because the required lookup above would already have
            // thrown.
            DeployCLI main = new DeployCLI(baseURL, authToken, username, password);

            exitCode = main.execute(parsedCommandLine, System.out, System.err, System.in);
        }
        catch (MissingRequiredParameterException e) {
            // Missing parameters print only the exception text, with no stack trace and no retry
            // hint.
            exitCode = 1;
            System.out.println(e.toString());
        }
        catch (Exception e) {
            exitCode = 1;
            if (verbose) {
                e.printStackTrace();
            }

            // Falls back to toString when the message is null or empty, so the user always sees
            // some text.
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
            System.out.println(msg);

            if (!verbose) {
                System.out.println(" Retry with --" + FLAG_VERBOSE + " flag for more info.");
            }
        }

        // Exit code is 0 only when execute returned 0; every caught exception gives 1.
        System.exit(exitCode);
    }

    /**
     * Gathers every address of every network interface; a SocketException while listing them gives
     * an empty result instead of an error.
     */
    private static String[] getAllIPs() {
        List<String> ips = new ArrayList();
        List<String> result = new ArrayList();

        try {
            for (NetworkInterface networkInterface :
                 Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inet : Collections.list(networkInterface.getInetAddresses())) {
                    ips.add(inet.getHostAddress());
                }
            }
        }
        catch (SocketException ex) {}

        for (String ip : ips) {
            // Drops IPv4 (169.254.x.x) and IPv6 (fe80:) link-local addresses.
            if ((!ip.startsWith("169.254")) && (!ip.startsWith("fe80:"))) {
                result.add(ip);
            }
        }
        return result.toArray(new String[0]);
    }

    private static String[] getAllIPv4s() {
        String[] ips = getAllIPs();
        List<String> result = new ArrayList();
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
            if ((!ip.equals("localhost")) && (!ip.equals("127.0.0.1"))) {
                result = ip;
                break;
            }
        }
        return result;
    }

    /**
     * Set once in the constructor; execute uses all four to download the configuration, and
     * doLogout uses username and password to send the token.
     */
    private final String baseURL;
    private final String authToken;
    private final String username;
    private final String password;
    /**
     * Constructor.
     *
     * @param baseURL The base URL of the application.
     * @param authToken The authentication token.
     * @param username The username.
     * @param password The password.
     */
    public DeployCLI(String baseURL, String authToken, String username, String password) {
        // main's required lookup already guarantees a URL, so this check only guards direct
        // callers of the constructor.
        if (baseURL == null) {
            throw new IllegalArgumentException("'weburl' is a required parameter.");
        }

        this.baseURL  = baseURL;

        this.authToken = authToken;
        this.username = username;
        this.password = password;

    }

    /**
     * Execute the remote command and write the results to the output stream.
     *
     * @param parsedCommandLine The parsed command line input.
     * @param out The output stream used to return the results.
     * @param err The error stream used to return exceptions/error messages.
     * @param in The file input stream. Not required if in file is specified on command line
     * @return exitCode The exit code that can be used for exiting program.
     * @throws Exception If an unexpected error occurs.
     */
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out,
            PrintStream err, InputStream in) throws MissingRequiredParameterException, Exception {
        // May be null when no command was given; the checks below compare against string literals
        // so a null name does not throw.
        String commandName = parsedCommandLine.getCommandName();

        ClientConfigurationDownloader configDownloader = new ClientConfigurationDownloader();

        int exitCode;
        // logout has its own path so that a failure to reach the server or load its configuration
        // never stops the local token from being removed.
        if ("logout".equals(commandName)) {
            try {
                ClientConfiguration config
                        = configDownloader.download(baseURL, authToken, username, password);
                // The command is looked up before the help check; a null result makes doLogout
                // fail, and that failure lands in the catch below.
                ClientCommand cmd = config.getCommandConfig(commandName);
                if (parsedCommandLine.isPrintHelpAndExit()) {
                    exitCode = 0;
                    config.printHelp(out, parsedCommandLine.getCommandName());
                }
                else {
                    int responseCode = doLogout(parsedCommandLine, out, err, cmd);

                    // Any 2xx status, 200 to 299, counts as success; every other code, including
                    // 0, gives exit code 1.
                    if (responseCode >= 200 && responseCode < 300) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
            catch (Exception e) {
                // On any failure, logging out still removes the local auth token file
                deleteAuthTokenFile();

                // A failed logout also exits with 0, because the local token is gone either way.
                exitCode = 0;
            }
        }
        else {
            ClientConfiguration config;

            try {
                config = configDownloader.download(baseURL, authToken, username, password);
            }
            catch (SecurityException e) {
                // A SecurityException from the download drops the stored token so that later runs
                // stop sending it.
                boolean deletedAuthToken = deleteAuthTokenFile();

                // The message is printed only if a token file existed and was actually deleted.
                if (deletedAuthToken) {
                    out.println("The existing session has been closed."
                        + " Please log in again to re-establish it.");
                }

                // Rethrown so that main reports it and exits with 1.
                throw e;
            }

            // Help is printed only after the configuration loads, because printHelp reads from
            // that configuration.
            if (parsedCommandLine.isPrintHelpAndExit()) {
                exitCode = 0;
                config.printHelp(out, parsedCommandLine.getCommandName());
            }
            else {
                ClientCommand cmd = config.getCommandConfig(commandName);

                if (cmd == null) {
                    throw new UnknownCommandException("Unknown command: " + commandName);
                }
                // With the template flag the command is not run; its JSON template is printed
                // instead, and exit code 0 is returned even when no template exists.
                if (parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_TEMPLATE)) {
                    if (cmd.getTemplate() != null) {
                        if (parsedCommandLine.getFileName() != null) {
                            // Writes the template to the --file target, using the same option that
                            // otherwise names an input file.
                            OutputStream output = new FileOutputStream(parsedCommandLine.
                                    getFileName());
                            PrintStream fileOut = new PrintStream(output);
                            try {
                                new JSONPrinter().print(cmd.getTemplate(), fileOut);
                                fileOut.println();
                            }
                            finally {
                                // Closing in finally releases the file even if printing throws a
                                // JSONException.
                                fileOut.close();
                            }
                            out.println("Template written to file " + parsedCommandLine.
                                    getFileName());
                        }
                        else {
                            new JSONPrinter().print(cmd.getTemplate(), out);
                            out.println();
                        }
                    }
                    else {
                        out.println("No template is available for the command " + cmd.getName());
                    }
                    exitCode = 0;
                }
                else {
                    // Each branch below assigns responseCode; the starting 0 would map to exit
                    // code 1.
                    int responseCode = 0;

                    boolean standardCommand = true;
                    InputStream input = null;

                    // Add Login command logic
                    if (commandName.equals("login")) {
                        standardCommand = false;
                        responseCode = doLogin(parsedCommandLine, err, cmd);
                    }
                    else if (commandName.equals("addVersionFiles")) {
                        standardCommand = false;
                        responseCode = doAddVersionFiles(parsedCommandLine, out, err, cmd);
                    }
                    else if (commandName.equals("downloadVersionArtifacts")) {
                        standardCommand = false;
                        responseCode = doDownloadVersionFiles(parsedCommandLine, cmd);
                    }
                    else if (parsedCommandLine.getFileName() != null) {
                        input = new FileInputStream(parsedCommandLine.getFileName());
                    }
                    else if (parsedCommandLine.isReadFromInputStream()) {
                        input = in;
                    }

                    if (standardCommand) {
                        // the else conditions are handled by doX methods
                        try {
                            responseCode = cmd.execute(parsedCommandLine, out, err, input);
                        }
                        finally {
                            // Closes only the file stream opened above, never the caller's
                            // standard input.
                            if (input != null && input != in) {
                                input.close();
                            }
                        }
                    }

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

    /**
     * Returns the login command's response code; the command output is buffered, and ~/.udeploy is
     * created before the server is called.
     */
    private int doLogin(ParsedCommandLine parsedCommandLine, PrintStream err, ClientCommand cmd)
            throws Exception {
        // The login body is a JSON object with the local user name and host. A successful response
        // body is written to ~/.udeploy/authToken, which main later reads as the token.
        int responseCode = 0;

        // build JSON object and convert to a string to pass to authToken
        JSONObject tokenJson = new JSONObject();
        tokenJson.put("sysUser", System.getProperty("user.name"));
        tokenJson.put("host", getPrimaryIPv4());

        String inputString = tokenJson.toString();
        // getBytes uses the platform default charset.
        InputStream loginInput = new ByteArrayInputStream(inputString.getBytes());

        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".udeploy");
        // Creates ~/.udeploy and any missing parents.
        uDeploy.mkdirs();
        File authTokenFile = new File(uDeploy, "authToken");

        // The response goes to a buffer first. Only a successful login replaces the stored token.
        ByteArrayOutputStream tokenOut = new ByteArrayOutputStream();
        PrintStream pStream = new PrintStream(tokenOut);
        responseCode = cmd.execute(parsedCommandLine, pStream, err, loginInput);
        pStream.close(); //PrintStream.close() swallows exceptions, so nothing special is needed

        if (responseCode >= 200 && responseCode < 300) {
            // Creates an empty file if none exists, so its permissions can be set before any token
            // bytes are written; an existing file is kept and overwritten below.
            authTokenFile.createNewFile();
            // Removes all group and other permissions before the token is written, so only the
            // owner can access the token.
            Unix unix = new Unix();
            if (unix.isUnix()) {
                unix.chmod(authTokenFile, "go-wrx");
            }
            else {
                // setReadable(false, false) clears read for everyone, then setReadable(true, true)
                // gives it back to the owner only; the two write calls do the same for writing.
                authTokenFile.setReadable(false, false);
                authTokenFile.setReadable(true, true);
                authTokenFile.setWritable(false, false);
                authTokenFile.setWritable(true, true);
            }
            // Opening a PrintStream on the file truncates any earlier token.
            PrintStream fileStream = new PrintStream(authTokenFile);
            // Copies the buffered response bytes unchanged; main later strips trailing line
            // endings when it reads them back.
            tokenOut.writeTo(fileStream);
            fileStream.close();
        }
        return responseCode;
    }

    private int doLogout(ParsedCommandLine parsedCommandLine, PrintStream out,
            PrintStream err, ClientCommand cmd) throws FileNotFoundException, Exception {
        int result = 0;

        //Execute the logout command using the given Auth Token, if present.  Otherwise, we will
        // just delete the Auth Token file which is equivalent to logging out locally.
        if (username.equals(AUTH_TOKEN_USERNAME)) {
            // password here is the token JSON that main built, sent as the logout request body.
            InputStream logoutInput = new ByteArrayInputStream(password.getBytes());
            result = cmd.execute(parsedCommandLine, out, err, logoutInput);
        }

        // The local token is deleted whether or not the server call succeeded.
        deleteAuthTokenFile();

        return result;
    }

    /**
     * Returns true only if the token file existed and the delete succeeded; a missing file gives
     * false. logout and the SecurityException handler in execute both call it.
     */
    private boolean deleteAuthTokenFile() {
        boolean result = false;
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".udeploy");
        File authTokenFile = new File(uDeploy, "authToken");
        if (authTokenFile.exists()) {
            result = authTokenFile.delete();
        }

        return result;
    }

    private int doAddVersionFiles(ParsedCommandLine parsedCommandLine,
            PrintStream out, PrintStream err, ClientCommand cmd) throws Exception {
        // Fixed success value; failures in this method surface only as exceptions.
        int result = 200; // HTTP_OK response code

        // Get all the parameters
        ClientConfiguration config = cmd.getConfig();
        // These lookups go through the configured option definitions, which also check the short
        // name, environment variable and default value.
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        // main removed this option's long-name value, so a value here can only come from the short
        // name, the environment or a default; otherwise the field is used below.
        String authToken = parsedCommandLine.getOptionValue(config.getAuthTokenOption());
        String username = parsedCommandLine.getOptionValue(config.getUsernameOption());
        String password = parsedCommandLine.getOptionValue(config.getPasswordOption());
        // Each of these three is required and throws MissingRequiredParameterException when
        // absent.
        String component = parsedCommandLine.getOptionValue("component", true);
        String version = parsedCommandLine.getOptionValue("version", true);
        String baseDir = parsedCommandLine.getOptionValue("base", true);

        // Both sets are null when the option was not given; defaults are filled in below.
        Set<String> includes = parsedCommandLine.getOptionValues("include", false);
        Set<String> excludes = parsedCommandLine.getOptionValues("exclude", false);
        boolean saveExecuteBits
                = Boolean.valueOf(parsedCommandLine.getOptionValue("saveExecuteBits", false));

        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

        File baseDirFile = new File(baseDir);
        // The base must be an existing directory, checked before any upload starts.
        if (!baseDirFile.isDirectory()) {
            throw new IllegalArgumentException("The given base directory is not a directory.");
        }

        if (includes == null) {
            includes = Collections.singleton("**/*");
        }

        if (excludes == null) {
            excludes = Collections.emptySet();
        }

        // Verify valid credentials or token passed.
        if (authToken == null) {
            authToken = this.authToken;
        }
        // Needs either a token or both a username and a password.
        if (authToken == null && (username == null || password == null)) {
            throw new Exception("Invalid security options: Either "
                    + config.getAuthTokenOption().getName()
                    + " or "
                    + config.getUsernameOption().getName()
                    + " and "
                    + config.getPasswordOption().getName()
                    + " must be defined.");
        }

        AddVersionFilesCommand command = new AddVersionFilesCommand(baseUrl, username, password,
                                                    authToken, component, version, baseDirFile,
                                                    includes.toArray(new String[includes.size()]),
                                                    excludes.toArray(new String[excludes.size()]),
                                                    saveExecuteBits, verbose);
        // Exceptions from the upload propagate to main, which reports them and exits with 1.
        command.execute();

        return result;
    }

    private int doDownloadVersionFiles(ParsedCommandLine parsedCommandLine, ClientCommand cmd)
            throws Exception {
        // The download runs locally, so the body is written as bytes into location instead of
        // being printed as text. Like doAddVersionFiles, it returns 200 and fails by exception.
        int result = 200;

        // Required target path; a missing value throws MissingRequiredParameterException before
        // any download starts.
        String location = parsedCommandLine.getOptionValue("location", true);

        DownloadVersionFilesCommand command
                = new DownloadVersionFilesCommand(cmd, parsedCommandLine, new File(location));
        command.execute();

        return result;
    }

}
