package com.torrotix.ds.util.server;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Resolves the server root directory and the application data directory.
 */
public class ServerLayoutService {

    private static final Logger log = Logger.getLogger(ServerLayoutService.class);

    /**
     * Name of the system property for the server root directory.
     */
    public static final String ROOT_DIR = "server.root.dir";

    /**
     * Name of the system property for the application data directory.
     */
    public static final String HA_DIR = "server.appdata.dir";

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can still be
     * built.
     */
    private static ServerLayoutService instance = null;

    public static synchronized ServerLayoutService getInstance() {
        if (instance == null) {
            instance = new ServerLayoutService();
        }
        return instance;
    }

    private final File rootDir;
    private File haDir;

    public ServerLayoutService() {
        // Taken from its property; when unset or empty, a relative path resolved against the process
        // working directory one level up.
        String rootPath = System.getProperty(ROOT_DIR, "");
        rootDir = new File(rootPath.length() == 0 ? "../".replace('/', File.separatorChar) : rootPath);

        // The data directory defaults to the root directory when its property is unset or empty.
        try {
            log.debug("server.root.dir = " + getRootDir());

            // application data directory
            haDir = new File(getDirectoryPath(HA_DIR, getRootDir().getAbsolutePath()));
            log.debug("server.appdata.dir = " + getHaDir());

        }
        catch (IOException e) {
            log.fatal("Unable to configure default variables.", e);
            // If the directory check fails, the data directory falls back to the root directory,
            // so haDir is still set.
            haDir = new File(getRootDir().getAbsolutePath());
        }
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getHaDir() {
        return haDir;
    }

    /**
     * @param systemProperty The name of the system property that may have been set.
     * @param defaultPath    The default path to use if the property is not set. This path should use forward slashes.
     * @return A path that can be used in Java file APIs.
     * @throws IOException if the directory check fails.
     */
    private String getDirectoryPath(String systemProperty, String defaultPath) throws IOException {
        String path = System.getProperty(systemProperty, "");

        // An empty property value counts the same as an unset one.
        if (path.length() == 0) {
            path = defaultPath.replace('/', File.separatorChar);
        }

        File pathDir = new File(path);

        FileUtils.assertDirectory(pathDir);

        return pathDir.getAbsolutePath();
    }
}
