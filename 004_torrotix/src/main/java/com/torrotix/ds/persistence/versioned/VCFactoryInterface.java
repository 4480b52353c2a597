/*
 * Declares the public operations of version-controlled factories: setting the comment for the
 * current commit, and looking up commits by id or for a persistent object.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.SecurityResourceFactoryInterface;

import java.util.List;

public interface VCFactoryInterface extends SecurityResourceFactoryInterface {
    public void setTransactionCommentForVCCommit(String comment);
    
    public Commit getCommit(Long commitId);
    
    public List<Commit> getCommits(Persistent persistent);
}
