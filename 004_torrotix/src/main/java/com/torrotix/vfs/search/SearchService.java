package com.torrotix.vfs.search;

import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds change sets of a file repository by what they hold.
 */
public class SearchService {

    private final RepositoryFactory repositoryFactory;

    public SearchService(RepositoryFactory repositoryFactory) {
        this.repositoryFactory = repositoryFactory;
    }

    /**
     * The change sets, in all repositories, that hold a path with this content.
     */
    public List<ChangeSet> findChangeSetsWithContent(Hash hash) throws IOException {
        List<ChangeSet> result = new ArrayList<ChangeSet>();
        for (Repository r : repositoryFactory.getRepositories()) {
            for (ChangeSet cs : r.getChangeSets()) {
                for (PathEntry e : cs.getEntries()) {
                    if (hash.equals(e.getContentHash())) {
                        result.add(cs);
                        break;
                    }
                }
            }
        }
        return result;
    }
}
