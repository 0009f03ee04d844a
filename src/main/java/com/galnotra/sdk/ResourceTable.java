/*
 * Loads tab-separated text resources into lists of key/text/index entries and caches each parsed
 * table by raw resource id. loadResource checks the static cache first; on a miss, it opens the
 * raw resource and hands the stream to parseStream. parseStream keeps every line with at least
 * three tab-separated columns. findEntry then looks up an entry by key, ignoring case.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends ArrayList, so entries keep file order and findEntry returns the first match; any later
 * entry with the same key is never found.
 */
public class ResourceTable extends ArrayList<ResourceTable.Entry> {
    public static class Entry {
        public String key;
        public String text;
        public int index;
    }

    /**
     * Shared by all callers; nothing here removes entries, so a loaded table stays cached.
     */
    public static final Map<Integer, ResourceTable> resourceCache = new HashMap<Integer, ResourceTable>();

    public Entry findEntry(String key) {
        if (key == null) {
            return null;
        }

        for (Entry entry : this) {
            // equalsIgnoreCase treats "Title" and "TITLE" as the same key, and null entries are
            // skipped.
            if (entry != null && key.equalsIgnoreCase(entry.key)) {
                return entry;
            }
        }
        return null;
    }


    public static ResourceTable loadResource(Context context, int resId) {
        // Returns null for a missing context or a resource id of 0, which Android never assigns to
        // a real resource.
        if (context == null || resId == 0) {
            return null;
        }

        if (resourceCache.containsKey(resId)) {
            return resourceCache.get(resId);
        }

        Resources res = context.getResources();
        InputStream in = res.openRawResource(resId);
        ResourceTable entries = parseStream(in);
        // parseStream always returns a table, possibly empty, so even an empty result is cached
        // and the resource is not read again.
        if (entries != null) {
            resourceCache.put(resId, entries);
        }
        return entries;
    }

    public static ResourceTable parseStream(InputStream in) {
        ResourceTable entries = new ResourceTable();

        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    String[] columns = line.split("\t");
                    // Lines with fewer than three columns are dropped, and columns beyond the
                    // third are ignored. Example: "ok\tOK\t2" gives key ok, text OK and index 2.
                    if (columns.length >= 3) {
                        Entry entry = new Entry();
                        entry.key = columns[0];
                        entry.text = columns[1];

                        try {
                            // A non-numeric third column is logged and the entry is kept with
                            // index 0.
                            entry.index = Integer.parseInt(columns[2]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        entries.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader also closes the stream passed in.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return entries;
    }
}
