package app.bridge;

/** Receives each native-player event as JSON text. */
public interface EventSink {
    void success(String event);
}
