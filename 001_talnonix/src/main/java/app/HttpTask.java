/*
 * Sends one HTTP request on a new background thread inside a JavaFX Task and passes the outcome to
 * a ResponseListener from the Task's handlers, which JavaFX runs on the FX application thread.
 * setListener must be called before execute, because both handlers call the listener.
 */
package app;

import javafx.concurrent.Task;

import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

/**
 * Sends a request off the FX application thread and hands the answer to the listener on it.
 */
public class HttpTask {
    private final HttpRequest request;
    private ResponseListener listener;

    public HttpTask(HttpRequest request) {
        this.request = request;
    }

    public HttpTask setListener(ResponseListener listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        Task<HttpResponse> task = new Task<HttpResponse>() {
            @Override
            protected HttpResponse call() {
                return request.send();
            }
        };
        task.setOnSucceeded(event -> {
            HttpResponse response = task.getValue();
            // Only status 200 counts as success; any other code, including other 2xx codes, goes
            // to onError as the code followed by its phrase.
            if (response.statusCode() == 200)
                listener.onResponse(response.body());
            else
                listener.onError(response.statusCode() + " " + response.statusPhrase());
        });
        // String.valueOf passes an exception without a message on as the text "null".
        task.setOnFailed(event -> listener.onError(String.valueOf(task.getException().getMessage())));
        new Thread(task).start();
    }
}
