// Stand-in for media3's ListenerSet (androidx.media3.common.util): the player's listeners, told at once on the application thread.
package events;

import common.PlayerEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerSet {
    private final CopyOnWriteArrayList<PlayerEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean released;

    public void add(PlayerEventListener listener) {
        if (!released) {
            listeners.add(listener);
        }
    }

    /** Runs the action on every listener; eventFlag names the event (4 state, 7 isPlaying, 10 error). */
    public void sendEvent(int eventFlag, ListenerAction action) {
        if (released) {
            return;
        }
        for (PlayerEventListener listener : listeners) {
            if (released) {
                return;
            }
            action.invoke(listener);
        }
    }

    /** Drops every listener; nothing is added or sent afterwards. */
    public void release() {
        released = true;
        listeners.clear();
    }
}
