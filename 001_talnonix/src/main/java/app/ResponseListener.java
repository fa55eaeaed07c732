package app;

/**
 * Receives the outcome of an {@link HttpTask} on the FX application thread.
 */
public interface ResponseListener {
    void onResponse(String response);

    void onError(String error);
}
