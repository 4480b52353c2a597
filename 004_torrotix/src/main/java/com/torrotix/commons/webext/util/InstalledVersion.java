/*
 * Reads an installed version string from an `installed.version` properties file, either on the
 * classpath or under a caller-supplied directory. A single shared instance comes from
 * `getInstance`, and `setInstance` can replace it. `getVersion` loads the classpath file on first
 * use and caches the value. `getAppdataVersion` reads its file again on every call. Both log
 * failures and return null rather than throwing.
 */
package com.torrotix.commons.webext.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InstalledVersion {


    /*
     * Singleton Code
     */

    private static InstalledVersion instance = new InstalledVersion();
    
    private static final Logger log = Logger.getLogger(InstalledVersion.class);

    public synchronized static InstalledVersion getInstance() {
        return instance;
    }
    
    public static void setInstance(InstalledVersion installedVersion) {
        instance = installedVersion;
    }
    
    /*
     * Instance Code
     */

    private String version;


    private InstalledVersion() {
        this.version = null;
    }

    
    public String getVersion() {
        // Loading happens only while the cached value is null. A found version is kept for the
        // life of the instance, but a missing file or key is retried on every call.
        if (version == null) {
            Properties versionProps = new Properties();
            String propFileName = "installed.version";
        
            // The resource is looked up through the calling thread's context class loader, so the
            // result can differ between threads with different loaders.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl.getResourceAsStream(propFileName);
            if (in == null) {
                log.error("Could not locate " + propFileName + " file in the classpath!!!");
            }
            else {
                try {
                    versionProps.load(in);
                    // The key inside the file has the same name as the file. A file without that
                    // key leaves the version null.
                    version = versionProps.getProperty("installed.version");
                }
                catch (IOException e) {
                    log.error(e, e);
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
        }
        
        return version;
    }
    
    public String getAppdataVersion(String appdataDir) {
        String appdataVersion = null;
        Properties appdataVersionProps = new Properties();
        String propFileName = "conf/installed.version";
        
        try {
            // The path is built by plain concatenation, e.g. `/opt/app` gives
            // `/opt/app/conf/installed.version`.
            FileInputStream in = new FileInputStream(new File(appdataDir + "/" + propFileName));
            try {
                appdataVersionProps.load(in);
                appdataVersion = appdataVersionProps.getProperty("installed.version");
            }
            catch (IOException e) {
                log.error(e, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        // Ignore
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing or unopenable file ends up here; the method then returns null.
            log.error("Could not locate the appdata " + propFileName + " file!!!");
        }

        return appdataVersion;
        
    }

}
