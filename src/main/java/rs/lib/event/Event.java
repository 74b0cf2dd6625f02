/*
 * One Event is made per Signal dispatch and shared by all its listeners; data may be null.
 */
package rs.lib.event;

public class Event {
    public final Object data;

    public Event(Object data) {
        this.data = data;
    }
}
