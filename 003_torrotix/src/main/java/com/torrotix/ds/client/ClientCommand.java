/*
 * Defines one configurable command-line command and turns a parsed command line into a single HTTP
 * request. The URL is built from the web URL option plus "/cli", a template whose {name}
 * placeholders are filled from options, and a query string made from QUERY-type options. Security
 * options either set basic credentials on a fresh HttpClient or add an Authorization-Token header.
 * A request body can come from a file lister (sent zipped) or from a raw stream. The response is
 * printed as formatted JSON or as plain text, and the status code is returned.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.util.StringUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClientCommand {
    private final ClientConfiguration config;
    private final String name;
    private final String[] aliases;
    private final String description;
    private final String httpMethod;
    private final String contentType;
    private final String url;
    /**
     * Options are kept in the order added. That order sets the order of query parameters, and
     * getOptionByName returns the first option with a matching name.
     */
    private final List<ClientCommandOption> options;

    private final JSONObject template;

    public ClientCommand(ClientConfiguration config, String name, String[] aliases,
            String description, String httpMethod, String contentType, String url,
            JSONObject template) {
        this.options = new ArrayList<ClientCommandOption>();
        this.config = config;
        this.name = name;
        this.aliases = aliases;
        this.description = description;
        this.httpMethod = httpMethod;
        this.contentType = contentType;
        this.url = url;
        this.template = template;
    }

    public ClientConfiguration getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }

    public String getDescription() {
        return description;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public String getURL() {
        return url;
    }

    public JSONObject getTemplate() {
        return template;
    }

    public void addOption(ClientCommandOption o) {
        options.add(o);
    }

    /**
     * Linear search by exact name, returning null when no option matches. name must be non-null
     * because equals is called on it.
     */
    public ClientCommandOption getOptionByName(String name) {
        for (ClientCommandOption o : options) {
            if (name.equals(o.getName())) {
                return o;
            }
        }
        return null;
    }

    /**
     * Returns a new array, so changing it does not alter the option list.
     */
    public ClientCommandOption[] getOptions() {
        return options.toArray(new ClientCommandOption[options.size()]);
    }

    /**
     * A non-null lister becomes a zipped request body; a null lister sends no body.
     */
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            FileLister fileLister) throws Exception {
        RequestEntity requestEntity = null;
        if (fileLister != null) {
            requestEntity = new ZipRequestEntity(fileLister);
        }
        return execute(parsedCommandLine, out, err, requestEntity);
    }

    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            InputStream inputStream) throws Exception {
        RequestEntity requestEntity = null;
        if (inputStream != null) {
            requestEntity = new InputStreamRequestEntity(inputStream);
        }
        return execute(parsedCommandLine, out, err, requestEntity);
    }

    /**
     * The verb is matched case-insensitively against POST, GET, PUT and DELETE, and a new
     * HttpClient is made for each call. GET and DELETE never attach the request entity. Any other
     * verb sends nothing and returns -1.
     */
    private int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            RequestEntity requestEntity) throws Exception {
        String url = getCliURL(parsedCommandLine);

        HttpClient client = new HttpClient();

        int responseCode = -1;

        if ("POST".equalsIgnoreCase(getHttpMethod())) {
            PostMethod method = new PostMethod(url);
            try {
                setRequestHeaders(parsedCommandLine, client, method);

                if (requestEntity != null) {
                    method.setRequestEntity(requestEntity);
                }

                responseCode = executeMethod(client, method, out, err);
            }
            finally {
                method.releaseConnection();
            }
        }
        else if ("GET".equalsIgnoreCase(getHttpMethod())) {
            GetMethod method = new GetMethod(url);
            try {
                setRequestHeaders(parsedCommandLine, client, method);

                responseCode = executeMethod(client, method, out, err);
            }
            finally {
                method.releaseConnection();
            }
        }
        else if ("PUT".equalsIgnoreCase(getHttpMethod())) {
            PutMethod method = new PutMethod(url);
            try {
                setRequestHeaders(parsedCommandLine, client, method);
                if (requestEntity != null) {
                    method.setRequestEntity(requestEntity);
                }

                responseCode = executeMethod(client, method, out, err);
            }
            finally {
                method.releaseConnection();
            }
        }
        else if ("DELETE".equalsIgnoreCase(getHttpMethod())) {
            DeleteMethod method = new DeleteMethod(url);
            try {
                setRequestHeaders(parsedCommandLine, client, method);

                responseCode = executeMethod(client, method, out, err);
            }
            finally {
                method.releaseConnection();
            }
        }

        return responseCode;
    }

    /**
     * The request URL of this command under the web URL option's /cli.
     */
    String getCliURL(ParsedCommandLine parsedCommandLine) throws Exception {
        String baseURL = parsedCommandLine.getOptionValue(getConfig().getWebUrlOption());
        // Add cli to the end of the url if necessary
        baseURL = baseURL + (baseURL.endsWith("/") ? "cli" : "/cli");
        return getURL(baseURL, parsedCommandLine);
    }

    protected String getURL(String baseURL, ParsedCommandLine parsedCommandLine) throws Exception {
        StringBuilder sb = new StringBuilder();

        if (baseURL.endsWith("/") && getURL().startsWith("/")) {
            sb.append(baseURL.substring(0, baseURL.length() - 1));
        }
        else {
            sb.append(baseURL);
        }

        boolean needReplacement = false;
        // Splitting on braces alternates literal text and placeholder names. For example,
        // "/project/{id}/build" splits into "/project/", "id" and "/build", so every second part
        // names an option. A template that starts with "{" yields a leading empty literal, which
        // keeps this alternation in step.
        for (String part : getURL().split("[{}]")) {
            if (needReplacement) {
                // Text from the first colon onward is dropped, so "{id:x}" looks up "id". A colon
                // at position 0 leaves the part unchanged.
                int colonIndex = part.indexOf(':');
                if (colonIndex > 0) {
                    part = part.substring(0, colonIndex);
                }

                ClientCommandOption option = getOptionByName(part);
                // A placeholder with no matching option is a configuration error and names the
                // command and template.
                if (option == null) {
                    throw new Exception("Configuration for command '" + getName() + "' has a "
                            + "improperly formatted URL '" + getURL()
                            + "'. Property not found: " + part);
                }
                String optionValue = parsedCommandLine.getOptionValue(option);
                // If the option value is missing, replace it with an empty string.
                if (optionValue != null) {
                    // URLEncoder encodes for forms, so a "/" in the value becomes "%2F" and a
                    // space becomes "+".
                    sb.append(URLEncoder.encode(optionValue, "UTF-8"));
                }
            }
            else {
                sb.append(part);
            }

            needReplacement = !needReplacement;
        }

        boolean firstProperty = true;
        // Each QUERY option that has a value is appended in option order, the first with "?" and
        // the rest with "&". For example, a=1, b missing and c="x y" give "?a=1&c=x+y".
        for (ClientCommandOption option : options) {
            if (ClientCommandOption.ParamType.QUERY.equals(option.getParamType())) {

                String optionValue = parsedCommandLine.getOptionValue(option);
                if (optionValue != null) {
                    optionValue = URLEncoder.encode(optionValue, "UTF-8");
                    String queryParameter = option.getName() + "=" + optionValue;
                    if (firstProperty) {
                        queryParameter = "?" + queryParameter;
                    }
                    else {
                        queryParameter = "&" + queryParameter;
                    }
                    sb.append(queryParameter);
                    firstProperty = false;
                }
            }
        }

        return sb.toString();
    }

    private boolean isGoodResponseCode(int responseCode) {
        // Only 2xx codes count as success.
        return responseCode >= 200 && responseCode < 300;
    }

    void setRequestHeaders(ParsedCommandLine parsedCommandLine, HttpClient client,
            HttpMethodBase method) throws Exception {
        String authToken = parsedCommandLine.getOptionValue(getConfig().getAuthTokenOption());

        String username = parsedCommandLine.getOptionValue(getConfig().getUsernameOption());
        String password = parsedCommandLine.getOptionValue(getConfig().getPasswordOption());

        // check security options
        if ((authToken == null) && ((username == null) || (password == null))) {
            throw new Exception("Invalid security options: Either "
                    + getConfig().getAuthTokenOption().getName() + " or "
                    + getConfig().getUsernameOption().getName() + " and "
                    + getConfig().getPasswordOption().getName() + " must be defined.");
        }

        // When both username and password are set they are used and the token is ignored; the
        // header is sent only when that pair is incomplete.
        if ((username != null) && (password != null)) {
            HttpClientParams params = client.getParams();
            params.setAuthenticationPreemptive(true);
            UsernamePasswordCredentials clientCredentials = new UsernamePasswordCredentials(
                    username, password);
            client.getState().setCredentials(AuthScope.ANY, clientCredentials);
        }
        else if (authToken != null) {
            method.setRequestHeader("Authorization-Token", authToken);
        }

        // Content-type is set only when the command configures a non-empty type.
        if (!StringUtil.isEmpty(getContentType())) {
            method.setRequestHeader("Content-type", getContentType());
        }
    }

    private int executeMethod(HttpClient client, HttpMethodBase method, PrintStream out,
            PrintStream err) throws Exception {
        int responseCode = client.executeMethod(method);

        // The whole body is read as a string before the status is checked, so it can be shown on
        // both paths.
        String responseString = method.getResponseBodyAsString();
        if (isGoodResponseCode(responseCode)) {
            if (responseString == null) {
                out.println("Operation succeeded.");
            }
            else {
                // Formatting tries a JSON object, then a JSON array, and falls back to the raw
                // text when neither parses.
                try {
                    JSONObject jsonObj = new JSONObject(responseString);
                    JSONPrinter printer = new JSONPrinter();
                    printer.print(jsonObj, out);
                }
                catch (JSONException e) {
                    try {
                        JSONArray jsonArray = new JSONArray(responseString);
                        JSONPrinter printer = new JSONPrinter();
                        printer.print(jsonArray, out);
                    }
                    catch (JSONException e2) {
                        out.print(responseString);
                    }
                }
                out.println();
            }
        }
        else {
            // On failure the body goes to err, or just the status code when there is no body.
            // Either way the code is returned to the caller.
            if (responseString == null) {
                err.println("Operation failed: " + responseCode);
            }
            else {
                err.println(responseString);
            }
        }
        return responseCode;
    }
}
