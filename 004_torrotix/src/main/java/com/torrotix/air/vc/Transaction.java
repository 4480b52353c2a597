package com.torrotix.air.vc;

/**
 * A unit of changes in a session. Committing it writes every changed object the session tracks
 * as a new version, all in one commit that carries the user and the comment.
 */
public class Transaction {

    private final Session session;
    private String currentComment;

    Transaction(Session session) {
        this.session = session;
    }

    public void setCurrentComment(String comment) {
        this.currentComment = comment;
    }

    public String getCurrentComment() {
        return currentComment;
    }

    /**
     * Writes the changes and ends the transaction. It must run inside the database transaction
     * of the repository's transaction manager, before that one commits.
     */
    public void commitAndEnd(String user) {
        session.commit(this, user);
    }
}
