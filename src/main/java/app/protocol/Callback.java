package app.protocol;

public interface Callback {
    void onIdle();
    /**
     * A single boolean outcome; payloads and decoded data arrive as untyped objects.
     */
    void onDone(boolean ok);
    void onPayload(Object payload);
    void onData(Object data);
}
