/*
 * Hooks into Hibernate post-insert events and, for each inserted ApplicationProcessRequest,
 * reports its id to whichever tracer UDPerfTracerLookup currently holds.
 */
package com.torrotix.ds.perftrace;

import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;

import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;

public class UDPerfTracerHibernateListener implements PostInsertEventListener { 
    private static final long serialVersionUID = 1L;

    @Override
    public void onPostInsert(PostInsertEvent event) {
        doPost(event.getEntity());
    }
    
    private void doPost(Object entity) {
        // Inserted entities of any other type are ignored.
        if (entity instanceof ApplicationProcessRequest) {
            ApplicationProcessRequest request = (ApplicationProcessRequest) entity;
            UDPerfTracerLookup.get().didCreateApplicationProcessRequest(request.getId());
        }
    }
}
