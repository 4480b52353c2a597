/*
 * Extends TxManager so that each Hibernate transaction is paired with a transaction in a separate
 * VC session, tracked per thread. begin starts the VC transaction whenever the base manager
 * reports a new transaction. The final commit commits the VC side before the Hibernate side. end
 * closes the thread's VC session and clears its state once no transaction remains active; forceEnd
 * does so unconditionally. commitAndBegin commits both sides and then restarts them in step.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.Transaction;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import org.hibernate.SessionFactory;

public class UDTxManager extends TxManager {
    /**
     * Per-thread state, so each thread holds its own VC transaction; the first get on a thread
     * creates an empty state.
     */
    private final ThreadLocal<UDTxState> udState = new ThreadLocal<UDTxState>() {
        @Override
        protected UDTxState initialValue() {
            return new UDTxState();
        }
    };
    
    static class UDTxState {
        private Transaction vtx;
    }

    public UDTxManager(SessionFactory factory) {
        super(factory);
    }
    
    @Override
    public boolean begin() {
        // Only when the base manager reports a new transaction is a VC transaction started;
        // otherwise the existing one is reused.
        boolean newTx = super.begin();
        
        if (newTx) {
            boolean ok = false;

            try {
                startVTX();
                ok = true;
            }
            finally {
                // If startVTX threw, the base begin is undone so no Hibernate transaction stays
                // open without its VC partner; the exception still propagates.
                if (! ok) {
                    super.end();
                }
            }
        }

        return newTx;
    }

    @Override
    protected void doFinalCommit() {
        // The VC side commits first, so if it throws, the Hibernate commit is never reached.
        commitVTX();
        super.doFinalCommit();
    }

    @Override
    public void end() {
        try {
            super.end();
        } finally {
            // end can be nested. The VC session is closed only when no transaction remains, and
            // vtx is cleared even if close throws.
            if (! isActive()) {
                try {
                    final Session session = VCUtil.getInstance().getExistingSession();
                    if (session != null) {
                        session.close();
                    }
                } finally {
                    udState.get().vtx = null;
                }
            }
        }
    }

    @Override
    public void forceEnd() {
        try {
            // Unlike end, this closes the VC session and clears state whether or not a transaction
            // is still active.
            super.forceEnd();
        } finally {
            try {
                final Session session = VCUtil.getInstance().getExistingSession();
                if (session != null) {
                    session.close();
                }
            } finally {
                udState.get().vtx = null;
            }
        }
    }

    @Override
    public void commitAndBegin() {
        commitVTX();
        super.commitAndBegin();
        startVTX();
    }
    
    protected void startVTX() {
        VCUtil util = VCUtil.getInstance();
        
        // this next line creates a VC session which is not closed until txman ends or is forced to end
        Session session = util.getSession();
        Check.nonNull(session);
        
        boolean ok = false;
        
        try {
            UDTxState state = udState.get();
            state.vtx = session.beginTransaction();
            Check.nonNull(state.vtx);
            ok = true;
        } finally {
            if (! ok) {
                // On failure the new transaction was never stored, so the session is closed here.
                // On success it stays open until end or forceEnd.
                session.close();
            }
        }
    }
    
    protected void commitVTX() {
        final UDTxState udTxState = udState.get();
        if (udTxState.vtx != null) {
            // The commit is recorded under the current user's name, or the system user's name when
            // getUser returns null.
            SecurityUser user = UserLookup.getUser();

            if (user == null) {
                user = UserLookup.getSystemUser();
            }

            udTxState.vtx.commitAndEnd(user.getName());
            // Clearing vtx makes a second commitVTX in the same transaction a no-op. If
            // commitAndEnd throws, vtx stays set until end or forceEnd clears it.
            udTxState.vtx = null;

        }
    }
    
    /**
     * Returns null on this thread outside a transaction or after the VC side has committed.
     */
    Transaction getVCTransaction() {
        return udState.get().vtx;
    }
}
