/*
 * Keeps a single process-wide cache built by init: small values go through a KeyValueStore, while
 * files live in a private directory under the app cache dir whose file names come from keyToPath.
 * getInstance throws until init has run, and init ignores later calls, so the first context wins.
 * HtmlCache builds on the html subdirectory and the stream methods.
 */
package altenor.obfuscated.prefs;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import altenor.obfuscated.storage.KeyValueStore;

public class AppCache {

    private static String cacheDirName = "__dk_cache";
    private static AppCache instance;
    /**
     * Static but set in the constructor, which init runs only once.
     */
    private static KeyValueStore storage;
    private final Context context;

    private final File cacheDir;

    private AppCache(Context context) {
        this.context = context;
        AppCache.storage = new KeyValueStore(context);
        cacheDir = new File(context.getCacheDir().getAbsolutePath(), cacheDirName);
    }

    public static AppCache getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Cache did not initialized.");
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppCache(context);
            instance.ensureDirectory();
        }
    }

    private void ensureDirectory() {
        // A plain file squatting on the name is deleted so mkdirs can create the directory in its
        // place.
        if (this.cacheDir.exists()) {
            if (this.cacheDir.isDirectory()) {
                return;
            } else {
                this.cacheDir.delete();
            }
        }
        this.cacheDir.mkdirs();
    }

    // Flattens a slash-separated key into a single file name inside the cache directory
    private String keyToPath(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("cache key must not be empty or null");
        }

        // Example: "/img/a/b.png" loses its leading slash, splits into img, a, b.png and becomes
        // cacheDir/img.a.b.png, so no subdirectories are ever needed.
        String path = key.replaceAll("^/+", "");
        String[] parts = path.split("/");

        String carefulPath = TextUtils.join(".", parts);

        return TextUtils.join(File.separator,
                new String[]{
                        this.cacheDir.getAbsolutePath(),
                        carefulPath
                });
    }

    public void deleteFile(String key) {
        File file = new File(keyToPath(key));
        if (file.exists()) {
            file.delete();
        }
    }

    public boolean putInt(String key, int val) {
        return storage.putInt(key, val);
    }

    public boolean putString(String key, String value) {
        return storage.putString(key, value);
    }

    public boolean putJson(String key, JSONObject obj) {
        // A null object returns false without touching storage.
        if (obj == null) {
            return false;
        }
        return storage.putString(key, obj.toString());
    }

    public boolean putBoolean(String key, boolean val) {
        return storage.putBoolean(key, val);
    }

    public File getHtmlDir() {
        return new File(this.cacheDir.getAbsolutePath() + File.separator + "html");
    }

    public void remove(String key) {
        storage.remove(key);
    }

    public JSONObject getJson(String key) throws JSONException {
        // A missing or empty value yields null; stored text that is not valid JSON raises
        // JSONException.
        String val = storage.getString(key);
        if (TextUtils.isEmpty(val)) {
            return null;
        }
        return new JSONObject(val);
    }

    public String getString(String key) {
        return storage.getString(key);
    }

    public int getInt(String key) {
        return storage.getInt(key);
    }

    public boolean getBoolean(String key) {
        return storage.getBoolean(key);
    }

    public boolean hasFlag(String key) {
        return storage.hasFlag(key);
    }

    public OutputStream openOutputStream(String key) {
        try {
            // Returns null instead of throwing when the file cannot be created or opened; the
            // caller must close the stream.
            return new FileOutputStream(keyToPath(key));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public InputStream openInputStream(String key) {
        try {
            // Returns null for a key whose file does not exist, which HtmlCache.unzip treats as
            // failure.
            return new FileInputStream(keyToPath(key));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
