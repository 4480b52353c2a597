package com.torrotix.vfs.util;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.search.SearchService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.StagingDirectoryFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file repositories of this process by name. A file repository in directory dir keeps its
 * content in dir/files, its reference counts in dir/references and its repositories in
 * dir/repositories.
 */
public final class VFSHelper {

    private static final VFSHelper instance = new VFSHelper();

    public static VFSHelper getInstance() {
        return instance;
    }

    private static class Registration {
        final FileStore fileStore;
        final RepositoryFactory repositoryFactory;
        final SearchService searchService;

        Registration(FileStore fileStore, RepositoryFactory repositoryFactory, SearchService searchService) {
            this.fileStore = fileStore;
            this.repositoryFactory = repositoryFactory;
            this.searchService = searchService;
        }
    }

    private final Map<String, Registration> registrations = new ConcurrentHashMap<String, Registration>();

    private VFSHelper() {
    }

    /**
     * Opens (creating its directories) the file repository in dir under a name; a name
     * registered again is replaced.
     *
     * @param readOnly whether commits are refused
     */
    public void registerVFSRepository(File dir, String name, StagingDirectoryFactory stagingDirectoryFactory,
            boolean readOnly) throws IOException {
        File filesDir = new File(dir, "files");
        File referencesDir = new File(dir, "references");
        File repositoriesDir = new File(dir, "repositories");
        if (!readOnly) {
            for (File d : new File[] { filesDir, referencesDir, repositoriesDir }) {
                IO.mkdirs(d);
            }
        }
        FileStore fileStore = new FileStore(filesDir, stagingDirectoryFactory);
        RepositoryFactory repositoryFactory = new RepositoryFactory(repositoriesDir, referencesDir, fileStore, readOnly);
        registrations.put(name, new Registration(fileStore, repositoryFactory, new SearchService(repositoryFactory)));
    }

    public FileStore getFileStore(String name) {
        return get(name).fileStore;
    }

    public RepositoryFactory getRepositoryFactory(String name) {
        return get(name).repositoryFactory;
    }

    public SearchService getSearchService(String name) {
        return get(name).searchService;
    }

    private Registration get(String name) {
        Registration r = registrations.get(name);
        if (r == null) {
            throw new IllegalArgumentException("No file repository registered as " + name);
        }
        return r;
    }
}
