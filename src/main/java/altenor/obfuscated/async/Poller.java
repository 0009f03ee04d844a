package altenor.obfuscated.async;

import android.content.Context;

import altenor.obfuscated.model.UserInfo;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.ticket.SyncDeviceTask;

import org.json.JSONException;

/**
 * Syncs the user and device with the server (SyncDeviceTask) each time a user id is scheduled.
 * The user's name, email and properties come from the AppCache.
 */
public class Poller extends WorkerQueue<String> {
    private final Context context;
    private volatile boolean running;

    public Poller(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * True from scheduling until the sync has finished.
     */
    public boolean isRunning() {
        return running;
    }

    public void schedule(String userId, long delayMs) {
        running = true;
        enqueue(userId, delayMs);
    }

    @Override
    protected void loop() {
        while (true) {
            String userId;
            try {
                userId = take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                AppCache cache = AppCache.getInstance();
                UserInfo user = new UserInfo(userId == null ? cache.getString("user_id") : userId,
                        cache.getString("name"), cache.getString("email"), cache.getJson("properties"));
                new SyncDeviceTask(context, user, false).run();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                running = false;
            }
        }
    }
}
