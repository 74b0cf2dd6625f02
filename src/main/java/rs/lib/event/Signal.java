package rs.lib.event;

import java.util.ArrayList;
import java.util.List;

public class Signal {
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public void add(EventListener listener) {
        listeners.add(listener);
    }

    public void removeAll() {
        listeners.clear();
    }

    /**
     * Calls every listener added before the dispatch; a listener may add or remove listeners meanwhile.
     */
    public void dispatch(Object data) {
        Event event = new Event(data);
        for (EventListener listener : new ArrayList<EventListener>(listeners)) {
            listener.onEvent(event);
        }
    }
}
