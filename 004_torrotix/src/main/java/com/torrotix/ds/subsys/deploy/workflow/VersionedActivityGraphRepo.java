/*
 * Stores and reloads workflow activity graphs by reference for the workflow engine.
 * restoreActivityGraph splits a reference into a path and a version, then loads the graph either
 * from a component process or from a persistent process restored through the version-control
 * session. The whole lookup runs inside a transaction while acting as the system user, and the
 * caller's user is put back afterwards. persistActivityGraph accepts only VersionedActivityGraph
 * and returns the handle string of its parent process, which restoreActivityGraph later reads back
 * to find that process.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.persistence.ActivityGraphStore;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

/**
 * Repository for VersionedActivityGraph objects.
 */
public class VersionedActivityGraphRepo 
    extends ActivityGraphStore {
    /**
     * Basic constructor.
     */
    public VersionedActivityGraphRepo() {
        super();
    }
    
    /**
     * @see ActivityGraphStore#restoreActivityGraph(String)
     */
    @Override
    public ActivityGraph restoreActivityGraph(String reference) {
        VersionedActivityGraph result = null;
        
        // The transaction starts before the user switch, and the outer finally always ends it,
        // even when an exception skips the commit.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            SecurityUser currentUser = UserLookup.getUser();
            // The inner finally puts the original user back before the commit, so the commit runs
            // as the caller.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                
                String path;
                Integer version;
                
                // references of the form "path#version"
                if (reference.contains("#")) {
                    String[] referenceParts = reference.split("#");
                    
                    // For example, "procs/x#3" gives path "procs/x" and version 3. "a#b#c" splits
                    // into three parts and is rejected, and so is "a#", because split drops
                    // trailing empty strings and leaves one part.
                    if (referenceParts.length != 2) {
                        throw new RuntimeException("Invalid VersionedActivityGraph reference: " 
                                + reference);
                    }
                    
                    path = referenceParts[0];
                    
                    String versionString = referenceParts[1];
                    // A version that is not a number makes Integer.valueOf throw
                    // NumberFormatException.
                    version = Integer.valueOf(versionString);
                } else {
                    // A reference without '#' is parsed by Handle itself.
                    Handle handle = new Handle(reference);
                    path = handle.getPath();
                    version = handle.getVersion();
                }
                
                // handle restore of activity graph being held in a ComponentProcess;
                // the process ID follows the prefix in the path
                if (path.startsWith("components/null/processes/")) {
                    
                    
                    int prefixLength = 
                            "components/null/processes/".length();
                    // Exactly 36 characters after the prefix are read, the length of a canonical
                    // UUID string. A shorter path throws StringIndexOutOfBoundsException, and a
                    // malformed ID makes UUID.fromString throw.
                    String processIdString = 
                            path.substring(prefixLength, prefixLength + 36);
                    UUID processId = UUID.fromString(processIdString);

                    ComponentProcess componentProcess = 
                            getComponentProcessFactory().getComponentProcessForId(
                                    processId, version);

                    // The cast assumes the component process holds a VersionedActivityGraph and
                    // fails with ClassCastException otherwise.
                    result = 
                            (VersionedActivityGraph) componentProcess.getActivityGraph();
                }
                else {
                    // The path and version parsed above are rebuilt into a handle so the
                    // version-control session can load that exact version.
                    Handle handle = new Handle(path, version);
                    
                    // restore the PersistentProcess
                    PersistentProcess process = 
                            (PersistentProcess) VCUtil.getInstance().getSession()
                                .restore(handle);
                    // now the activity graph
                    result = (VersionedActivityGraph) process.getActivityGraph();
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
            // The commit is reached only when the lookup completed without an exception.
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }

    /**
     * @see ActivityGraphStore#persistActivityGraph(ActivityGraph)
     */
    @Override
    public String persistActivityGraph(ActivityGraph activityGraph) {
        // Only this subclass carries the parent process that the returned reference is built from.
        if (!(activityGraph instanceof VersionedActivityGraph)) {
            throw new IllegalArgumentException(
                    "Cannot use VersionedActivityGraphRepo " 
                    + "with graphs of classes other than VersionedActivityGraph.");
        }
        VersionedActivityGraph versionedGraph = 
                (VersionedActivityGraph) activityGraph;
        
        PersistentProcess process = versionedGraph.getProcess();
        // The graph must already have its parent process, from the two-argument constructor or
        // from setProcess.
        return new Handle(process).toString();
    }
    
    /**
     * Lookup the ComponentProcessFactory
     * @return the ComponentProcessFactory
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        // The factory is looked up on every call instead of being held in a field.
        return FactoryLookup.getComponentProcessFactory();
    }
}
