/*
 * Defines how the chat obtains its JS bundle: a loader is initialized with a Context, then
 * loadBundle takes a BundleLoadConfig and answers through BundleLoadCallback with an instance
 * builder and a BundleInfo holding that bundle's meta JSON. The rebuilt flag tells the caller
 * whether packages still have to be added to that builder.
 */
package sh.lilith.lilithchat.react.loader;

import android.content.Context;

import com.facebook.react.ReactInstanceManagerBuilder;

import org.json.JSONObject;

/**
 * Chooses the JS bundle and hands back an instance builder for it.
 */
public interface BundleLoader {

    void initialize(Context context);

    void loadBundle(BundleLoadConfig config, BundleLoadCallback callback);

    void resume();

    void pause();

    class BundleInfo {
        public JSONObject meta;
    }

    /** What the loader reports about the device and the user; env is required for the report. */
    class BundleLoadConfig {
        public String env;
        public String version;
        public String uid;
        public String androidId;
        public String googleAid;
        public String brand;
        public String model;
        public String osVersion;
    }

    interface BundleLoadCallback {
        /**
         * @param rebuilt true when the builder is new, so packages must still be added to it
         */
        void onBundleLoaded(ReactInstanceManagerBuilder builder, BundleInfo info, boolean rebuilt);
    }
}
