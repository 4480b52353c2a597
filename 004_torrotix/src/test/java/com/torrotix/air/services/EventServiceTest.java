package com.torrotix.air.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.services.event.AsynchronousEventService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.SynchronousEventService;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Events sent through the server's event manager reach the listeners registered for them.
 */
public class EventServiceTest {

    /**
     * Records the events it gets.
     */
    static class Recorder implements EventListener {
        /**
         * The asynchronous service may call handleEvent on another thread, so a copy-on-write list
         * lets the test read the events safely.
         */
        final List<Event> events = new CopyOnWriteArrayList<Event>();
        /**
         * The count of one opens the latch on the first event, and later events leave it open.
         */
        final CountDownLatch received = new CountDownLatch(1);
        private final String[] types;
        private final Criteria[] criteria;

        /**
         * Several tests pass null types for listeners that must receive an event of any type.
         */
        Recorder(String[] types, Criteria... criteria) {
            this.types = types;
            this.criteria = criteria;
        }

        public Criteria[] getCriteria() {
            return criteria;
        }

        public String[] getEventTypes() {
            return types;
        }

        public void handleEvent(Event event) {
            events.add(event);
            received.countDown();
        }
    }

    /**
     * Builds an event carrying its type under EVENT_TYPE_PROPERTY plus one extra string field.
     */
    static Event event(String type, String key, String value) throws Exception {
        JSONObject json = new JSONObject();
        json.put(Event.EVENT_TYPE_PROPERTY, type);
        json.put(key, value);
        return new Event(json);
    }

    @Test
    public void eventReachesRegisteredListener() throws Exception {
        AsynchronousEventService service = new AsynchronousEventService();
        Recorder listener = new Recorder(new String[] { "EventServiceTest.Reach" });
        service.registerEventListener(listener);
        // Only the service is registered with the singleton manager, so the event has to pass from
        // the manager through the service to reach the listener.
        DeployServerEventManager.getInstance().registerService(service);

        DeployServerEventManager.getInstance().sendEvent(event("EventServiceTest.Reach", "requestId", "r-1"));

        // Delivery is asynchronous, so the test waits up to ten seconds for the latch, and
        // assertTrue fails if that time runs out.
        assertTrue(listener.received.await(10, TimeUnit.SECONDS));
        assertEquals("r-1", listener.events.get(0).getString("requestId"));
        assertEquals("EventServiceTest.Reach", listener.events.get(0).getType());
    }

    @Test
    public void listenerGetsOnlyItsTypesMeetingItsCriteria() throws Exception {
        SynchronousEventService service = new SynchronousEventService();
        // The listener takes only type A events whose kind field equals "wanted".
        Recorder listener = new Recorder(new String[] { "A" }, new FieldEqualsCriteria("kind", "wanted"));
        service.registerEventListener(listener);

        // Of the four events, the first has the wrong kind, the second the wrong type, and the
        // third lacks a kind field. Only the fourth matches, so exactly one event is recorded.
        service.sendEvent(event("A", "kind", "other"));
        service.sendEvent(event("B", "kind", "wanted"));
        service.sendEvent(event("A", "other", "wanted"));
        service.sendEvent(event("A", "kind", "wanted"));

        assertEquals(1, listener.events.size());
        assertEquals("wanted", listener.events.get(0).getString("kind"));
    }

    @Test
    public void failingListenerDoesNotKeepEventFromOthers() throws Exception {
        SynchronousEventService service = new SynchronousEventService();
        // This listener is registered before the other one and throws on every event.
        service.registerEventListener(new Recorder(null) {
            @Override
            public void handleEvent(Event event) {
                throw new IllegalStateException("listener fails");
            }
        });
        Recorder other = new Recorder(null);
        service.registerEventListener(other);

        service.sendEvent(event("Any", "k", "v"));

        // The other listener still got the event, and the exception did not escape sendEvent, or
        // the test would have failed with it.
        assertEquals(1, other.events.size());
    }

    @Test
    public void removedListenerGetsNothing() throws Exception {
        SynchronousEventService service = new SynchronousEventService();
        Recorder listener = new Recorder(null);
        service.registerEventListener(listener);
        // The listener is removed right after it is registered, so the event sent afterwards must
        // not be delivered to it.
        service.removeEventListener(listener);

        service.sendEvent(event("Any", "k", "v"));

        assertEquals(0, listener.events.size());
    }
}
