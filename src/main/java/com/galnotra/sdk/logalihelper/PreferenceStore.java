/*
 * Wraps the private SharedPreferences file "lilith_data" in a lazily created singleton with typed
 * put and get methods. getInstance must be called before any other method, because it rebinds the
 * static prefs and editor to the given context on every call. Each put, remove or clear commits
 * synchronously through that shared editor, and each getter returns the caller's default when the
 * key is absent.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper class for SharedPreferences to persistently storing settings
 */
public class PreferenceStore {

	/**
	 * The field is volatile so that double-checked locking publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile PreferenceStore instance;

	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;

	private PreferenceStore() {

	}

	public static PreferenceStore getInstance(Context appContext) {
		// These fields are reassigned on every call, even when the instance already exists, so all
		// instance methods use the file and editor from the most recent getInstance context.
		prefs = appContext.getSharedPreferences("lilith_data", Context.MODE_PRIVATE);
		editor = prefs.edit();
		if (instance == null) {
			synchronized (PreferenceStore.class) {
				if (instance == null) {
					instance = new PreferenceStore();
				}
			}
		}
		return instance;
	}

	/**
	 * Clear all data
	 */
	public void clear() {
		// commit writes synchronously and returns a success flag, which is ignored here as in
		// every writer below.
		editor.clear();
		editor.commit();
	}

	/**
	 * Remove the data with key
	 */
	public void remove(String key) {
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Store float value
	 */
	public void putFloat(String key, float value) {
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * Store int value
	 */
	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Store long value
	 */
	public void putLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Store string value
	 */
	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Store boolean value
	 */
	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Retrieve stored float value
	 */
	public float getFloat(String key, float default_value) {
		return prefs.getFloat(key, default_value);
	}

	/**
	 * Retrieve stored int value
	 */
	public int getInt(String key, int default_value) {
		return prefs.getInt(key, default_value);
	}

	/**
	 * Retrieve stored long value
	 */
	public long getLong(String key, long default_value) {
		return prefs.getLong(key, default_value);
	}

	/**
	 * Retrieve stored string value
	 */
	public String getString(String key, String default_value) {
		return prefs.getString(key, default_value);
	}

	/**
	 * Check if the key exists
	 */
	public boolean hasKey(String key) {
		return prefs.contains(key);
	}

	/**
	 * Retrieve stored boolean value
	 */
	public boolean getBoolean(String key, boolean default_value) {
		return prefs.getBoolean(key, default_value);
	}

}
