package app.protocol;

public interface Callback {
    void onReady();
    /**
     * A single boolean outcome; results and failures arrive as untyped objects.
     */
    void onDone(boolean o);
    void onResult(Object rsp);
    void onFailure(Object rsp);
}
