/*
 * Base class for factories that load versioned objects through the current version-control session
 * and hide what the current user may not read. Every restore goes to the session from VCUtil and
 * then through filterForRead. That step turns an unreadable secured object or component process
 * into null. List restores drop such entries unless the user has all permissions, in which case
 * the session's list is returned unfiltered. It also looks up commits and sets the comment on the
 * current transaction's commit.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.Transaction;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.SecurityResourceFactory;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class VCFactory
        extends SecurityResourceFactory {
    protected Session getSession() {
        return VCUtil.getInstance().getSession();
    }

    /**
     * The revision argument of the handle is fixed here; the result is null when the user cannot
     * read it.
     */
    protected <T extends Persistent> T restore(Class<T> clazz, String path) {
        // clazz only fixes the return type, and the cast is unchecked.
        T result = (T) getSession().restore(new Handle(path, Integer.valueOf(-1)));
        result = filterForRead(result);

        return result;
    }
    
    protected <T extends Persistent> T restoreForCommit(Class<T> clazz, String path, Long commitID) {
        T result;
        // A null, zero or negative commit id falls back to the plain restore; for example,
        // commitID 0 calls restore(clazz, path).
        if (commitID != null && commitID > 0) {
            result = (T) getSession().restore(new Handle(path, commitID));
            result = filterForRead(result);
        }
        else {
            result = restore(clazz, path);
        }
        return result;
    }

    protected <T extends Persistent> T restore(Class<T> clazz, String path, Integer revisionNumber) {
        T result;
        // Same fallback as the commit variant: a null or non-positive revision number restores
        // through restore(clazz, path).
        if (revisionNumber != null && revisionNumber > 0) {
            result = (T) getSession().restore(new Handle(path, revisionNumber));
            result = filterForRead(result);
        }
        else {
            result = restore(clazz, path);
        }
        return result;
    }
    
    /**
     * The handle is passed to the session unchanged, and the result is filtered for read.
     */
    protected Persistent restore(Handle handle) {
        Persistent result = getSession().restore(handle);
        result = filterForRead(result);

        return result;
    }

    protected <T extends Persistent> List<T> restoreAllInPath(Class<T> clazz, String path) {
        List<T> result = getSession().restoreAllInPath(clazz, path);
        result = filterListForRead(result);

        return result;
    }

    protected <T extends Persistent> List<T> restoreAllLikePath(Class<T> clazz, String path) {
        List<T> result = getSession().restoreAllLikePath(clazz, path, false);
        result = filterListForRead(result);

        return result;
    }
    
    protected <T extends Persistent> List<T> restoreAllInPathIncludingDeleted(Class<T> clazz, String path) {
        List<T> result = getSession().restoreAllInPathIncludingDeleted(clazz, path);
        result = filterListForRead(result);

        return result;
    }
    
    protected <T extends Persistent> List<T> restoreAllInPathForCommit(Class<T> clazz, String path, Long commitID) {
        List<T> result = getSession().restoreAllInPathForCommit(clazz, path, commitID);
        result = filterListForRead(result);

        return result;
    }
    
    public Commit getCommit(Long commitId) {
        return getSession().getCommit(commitId);
    }
    
    public List<Commit> getCommits(Persistent persistent) {
        return getSession().getCommitsForPersistent(persistent);
    }

    /**
     * Objects of any other type, and null, pass through unchanged.
     */
    protected <T> T filterForRead(T result) {
        if (result instanceof SecuredAbstractPersistent) {
            final SecuredAbstractPersistent securedResult = (SecuredAbstractPersistent) result;
            if (!securedResult.hasRead()) {
                result = null;
            }
        }
        else if (result instanceof ComponentProcess) {
            // ComponentProcess checks read access through its own method.
            if (!((ComponentProcess) result).userHasRead()) {
                result = null;
            }
        }
        return result;
    }

    private <T> List<T> filterListForRead(List<T> result) {
        // The all-permissions check runs once per list, and the current user must be set.
        final boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        if (!isAdmin) {
            final List<T> filteredResult = new ArrayList<T>();
            for (final T obj : result) {
                // Matching objects are copied into a new list; the session's list is left as it
                // was.
                if (filterForRead(obj) != null) {
                    filteredResult.add(obj);
                }
            }
            result = filteredResult;
        }
        return result;
    }
    
    /**
     * The required-comment check comes before the length check; when comments are not required, a
     * null or empty comment is stored as given.
     */
    public void setTransactionCommentForVCCommit(String comment) {
        // make sure a comment is supplied when it's required.
        if (StringUtil.isEmpty(comment)
                && SystemConfiguration.getInstance().isRequireCommentProcessChanges()) {
            throw new TranslatableException(
                    "A comment is required, but a comment was not found "
                            + "when attempting to save changes. Please provide a comment.");
        }
        
        // reject comments that are too long.
        if (comment != null) {
            // A comment of 1,000 characters is accepted, and one of 1,001 is rejected.
            int maxCommentLength = 1000;
            if (comment.length() > maxCommentLength) {
                throw new TranslatableException(
                        "Commit comment length too long. "
                                + "Comments must be between 1 to 1,000 characters.");
            }
        }
        // add the comment to the VC commit.
        Transaction tx = getSession().getCurrentTransaction();
        // The session must have a current transaction to take the comment.
        tx.setCurrentComment(comment);
    }
}
