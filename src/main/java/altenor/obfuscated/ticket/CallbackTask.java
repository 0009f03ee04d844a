/*
 * Base for tasks that make one blocking execute call and report the outcome to an optional
 * Callback2. With no callback the task still runs, and its result or error is dropped. Subclasses
 * here extend the raw type, so their results reach callbacks as Object.
 */
package altenor.obfuscated.ticket;

import java.io.IOException;

import org.json.JSONException;

public abstract class CallbackTask<T> implements Runnable {
    private Callback2<T> callback;

    public CallbackTask() {
    }

    public CallbackTask(Callback2<T> callback) {
        this.callback = callback;
    }

    public abstract T execute() throws IOException, JSONException;

    /**
     * onStart comes before execute; exceptions from execute go to onError; onSuccess and onError
     * are exclusive.
     */
    @Override
    public void run() {
        if (callback != null) {
            callback.onStart();
        }
        try {
            T result = execute();
            if (callback != null) {
                callback.onSuccess(result);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    public static interface Callback2<T> {
        void onStart();
        void onSuccess(T result);
        void onError(Exception error);
    }
}
