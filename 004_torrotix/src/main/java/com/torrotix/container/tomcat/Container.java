package com.torrotix.container.tomcat;

import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.ServletDef;
import org.apache.tomcat.util.descriptor.web.WebXml;
import org.apache.tomcat.util.descriptor.web.WebXmlParser;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.xml.sax.InputSource;

/**
 * Base of a server that runs its web application in an embedded Tomcat. It reads the server's
 * properties from conf/server/installed.properties under the server's home (the parent of the
 * working folder), serves the web application described by the class path resource
 * {@link #WEB_XML_RESOURCE} on the HTTP port (and, when set, the HTTPS port) that the properties
 * give, and runs until the file "shutdown" appears in the working folder or the JVM is stopped.
 */
public class Container {

    private static final Logger log = Logger.getLogger(Container.class);

    /** The web application's deployment descriptor, looked up on the class path. */
    public static final String WEB_XML_RESOURCE = "webapp/WEB-INF/web.xml";

    /** The server's properties, relative to the working folder. */
    public static final String PROPERTIES_PATH = "../conf/server/installed.properties";

    /** The log4j configuration, relative to the working folder; read when present. */
    public static final String LOG4J_PATH = "../conf/server/log4j.properties";

    /** Created in the working folder to ask a running server to stop. */
    public static final String SHUTDOWN_FILE_NAME = "shutdown";

    public static final String WEB_IP = "install.server.web.ip";
    public static final String WEB_PORT = "install.server.web.port";
    public static final String WEB_HTTPS_PORT = "install.server.web.https.port";
    public static final String SSL_PROTOCOLS = "install.server.ssl.enabledProtocols";
    public static final String JMX_MONITOR = "server.jmx.monitor";

    private static volatile boolean jmxMonitor = false;

    private final File propertiesFile;
    private final SortedProperties props = new SortedProperties();
    private Tomcat tomcat;
    private volatile boolean running = false;

    protected Container() {
        propertiesFile = new File(PROPERTIES_PATH);
    }

    /**
     * Whether the components, applications and agents are published as JMX monitors
     * (property server.jmx.monitor).
     */
    public static boolean getJMXMonitor() {
        return jmxMonitor;
    }

    /**
     * Reads the properties, sets up logging, starts the server and waits until it is asked to
     * stop, then shuts it down.
     */
    public void run() throws Exception {
        initProperties();
        initLogging();
        final File shutdownFile = new File(SHUTDOWN_FILE_NAME);
        if (shutdownFile.exists() && !shutdownFile.delete()) {
            throw new IOException("Cannot remove " + shutdownFile.getAbsolutePath());
        }
        Thread hook = new Thread("container-shutdown") {
            @Override
            public void run() {
                stopOnce();
            }
        };
        Runtime.getRuntime().addShutdownHook(hook);
        start();
        running = true;
        log.info("Running; create " + shutdownFile.getAbsolutePath() + " to stop.");
        while (running && !shutdownFile.exists()) {
            Thread.sleep(1000);
        }
        shutdownFile.delete();
        stopOnce();
        try {
            Runtime.getRuntime().removeShutdownHook(hook);
        }
        catch (IllegalStateException e) {
            // the JVM is already stopping
        }
    }

    private synchronized void stopOnce() {
        if (running) {
            running = false;
            shutdown();
        }
    }

    /**
     * Loads the server's properties from conf/server/installed.properties.
     */
    protected void initProperties() throws IOException {
        if (!propertiesFile.isFile()) {
            throw new IOException("Server properties not found: " + propertiesFile.getAbsolutePath());
        }
        InputStream in = new FileInputStream(propertiesFile);
        try {
            props.clear();
            props.load(in);
        }
        finally {
            in.close();
        }
        jmxMonitor = Boolean.parseBoolean(props.getProperty(JMX_MONITOR, "false"));
    }

    public SortedProperties getProps() {
        return props;
    }

    /**
     * Writes the properties back to conf/server/installed.properties.
     */
    public void storeProps() {
        try {
            OutputStream out = new FileOutputStream(propertiesFile);
            try {
                props.store(out, null);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot store " + propertiesFile.getAbsolutePath(), e);
        }
    }

    /**
     * Configures log4j from conf/server/log4j.properties, or logs to the console at INFO.
     */
    protected void initLogging() {
        File config = new File(LOG4J_PATH);
        if (config.isFile()) {
            PropertyConfigurator.configure(config.getAbsolutePath());
        }
        else {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
        }
    }

    /**
     * Sets the protocols that the HTTPS connector enables (install.server.ssl.enabledProtocols),
     * TLS 1.2 unless the properties or the JVM name them.
     */
    protected void initSSLSettings() {
        String protocols = System.getProperty(SSL_PROTOCOLS);
        if (protocols == null) {
            protocols = props.getProperty(SSL_PROTOCOLS, "TLSv1.2");
        }
        System.setProperty(SSL_PROTOCOLS, protocols);
    }

    /**
     * Starts the embedded Tomcat with the web application.
     */
    public void start() {
        try {
            File baseDir = new File("../var/temp/tomcat").getAbsoluteFile();
            File docBase = new File(baseDir, "webapp");
            if (!docBase.isDirectory() && !docBase.mkdirs()) {
                throw new IOException("Cannot create " + docBase);
            }
            tomcat = new Tomcat();
            tomcat.setBaseDir(baseDir.getPath());
            String address = props.getProperty(WEB_IP, "127.0.0.1");

            Connector http = new Connector("HTTP/1.1");
            http.setPort(Integer.parseInt(props.getProperty(WEB_PORT, "8080").trim()));
            http.setProperty("address", address);
            tomcat.getService().addConnector(http);
            tomcat.setConnector(http);

            String httpsPort = props.getProperty(WEB_HTTPS_PORT);
            if (httpsPort != null && httpsPort.trim().length() > 0) {
                tomcat.getService().addConnector(createHttpsConnector(address, httpsPort.trim()));
            }

            Context context = tomcat.addContext("", docBase.getPath());
            configureWebApplication(context);
            tomcat.start();
            log.info("Web container listening on " + address + ":" + http.getLocalPort());
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to start the web container", e);
        }
    }

    private Connector createHttpsConnector(String address, String port) throws GeneralSecurityException {
        Connector https = new Connector("HTTP/1.1");
        https.setPort(Integer.parseInt(port));
        https.setSecure(true);
        https.setScheme("https");
        https.setProperty("address", address);
        https.setProperty("SSLEnabled", "true");
        https.setProperty("keystoreFile", new File(props.getProperty("server.keystore")).getAbsolutePath());
        https.setProperty("keystorePass", CryptStringUtil.decrypt(props.getProperty("server.keystore.password")));
        String keyPass = props.getProperty("server.key.password");
        if (keyPass != null) {
            https.setProperty("keyPass", CryptStringUtil.decrypt(keyPass));
        }
        https.setProperty("sslEnabledProtocols", System.getProperty(SSL_PROTOCOLS, "TLSv1.2"));
        return https;
    }

    private void configureWebApplication(Context context) throws IOException {
        URL webXmlUrl = Thread.currentThread().getContextClassLoader().getResource(WEB_XML_RESOURCE);
        if (webXmlUrl == null) {
            throw new IOException(WEB_XML_RESOURCE + " not found on the class path");
        }
        WebXml webXml = new WebXml();
        InputSource source = new InputSource(webXmlUrl.toExternalForm());
        InputStream in = webXmlUrl.openStream();
        try {
            source.setByteStream(in);
            if (!new WebXmlParser(false, false, true).parseWebXml(source, webXml, false)) {
                throw new IOException("Invalid " + webXmlUrl);
            }
        }
        finally {
            in.close();
        }
        for (FilterDef filter : webXml.getFilters().values()) {
            context.addFilterDef(filter);
        }
        for (FilterMap mapping : webXml.getFilterMappings()) {
            context.addFilterMap(mapping);
        }
        for (ServletDef servlet : webXml.getServlets().values()) {
            Wrapper wrapper = context.createWrapper();
            wrapper.setName(servlet.getServletName());
            wrapper.setServletClass(servlet.getServletClass());
            for (Map.Entry<String, String> param : servlet.getParameterMap().entrySet()) {
                wrapper.addInitParameter(param.getKey(), param.getValue());
            }
            if (servlet.getLoadOnStartup() != null) {
                wrapper.setLoadOnStartup(servlet.getLoadOnStartup().intValue());
            }
            context.addChild(wrapper);
        }
        for (Map.Entry<String, String> mapping : webXml.getServletMappings().entrySet()) {
            context.addServletMappingDecoded(mapping.getKey(), mapping.getValue());
        }
        if (webXml.getSessionConfig().getSessionTimeout() != null) {
            context.setSessionTimeout(webXml.getSessionConfig().getSessionTimeout().intValue());
        }
        addPages(context, webXmlUrl);
    }

    /**
     * Serves the files of the class path folder "webapp" (the folder of the deployment
     * descriptor, in a folder or a jar) as the application's files (among them connTest.txt, which
     * agents fetch for the connectivity test) through Tomcat's default servlet, and its JSP pages
     * through Tomcat's JSP engine, as Tomcat's default web.xml maps them.
     */
    private void addPages(Context context, URL webXmlUrl) throws IOException {
        URLConnection connection = webXmlUrl.openConnection();
        File classPathEntry;
        try {
            classPathEntry = connection instanceof JarURLConnection
                ? new File(((JarURLConnection) connection).getJarFileURL().toURI())
                : new File(webXmlUrl.toURI()).getParentFile().getParentFile().getParentFile();
        }
        catch (URISyntaxException e) {
            throw new IOException(e);
        }
        WebResourceRoot resources = new StandardRoot(context);
        resources.createWebResourceSet(WebResourceRoot.ResourceSetType.PRE, "/", classPathEntry.getPath(), null,
            "/webapp");
        context.setResources(resources);
        // the pages use no tag library of the class path's jars: none is scanned for one
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        context.addServletContainerInitializer(new JasperInitializer(), null);
        Wrapper jsp = context.createWrapper();
        jsp.setName("jsp");
        jsp.setServletClass("org.apache.jasper.servlet.JspServlet");
        context.addChild(jsp);
        context.addServletMappingDecoded("*.jsp", "jsp");
        Wrapper files = context.createWrapper();
        files.setName("default");
        files.setServletClass("org.apache.catalina.servlets.DefaultServlet");
        context.addChild(files);
        context.addServletMappingDecoded("/", "default");
    }

    /**
     * Stops the embedded Tomcat.
     */
    public void shutdown() {
        if (tomcat != null) {
            try {
                tomcat.stop();
                tomcat.destroy();
            }
            catch (LifecycleException e) {
                log.error("Stopping the web container", e);
            }
            tomcat = null;
        }
    }
}
