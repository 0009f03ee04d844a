// Stand-in for SoLoader (com.facebook.soloader.SoLoader): keeps the ordered library sources; React Native's own
// libraries are not loaded because no JS engine runs here.
package com.facebook.soloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoLoader {
    private static final List<SoSource> sources = new ArrayList<>();

    public static synchronized void init(Context context, int flags) throws IOException {
        if (sources.isEmpty()) {
            String dir = context.getApplicationInfo().nativeLibraryDir;
            if (dir != null) {
                sources.add(new DirectorySoSource(new File(dir), flags));
            }
        }
    }

    public static synchronized void prependSoSource(SoSource source) throws IOException {
        sources.add(0, source);
    }

    public static synchronized List<SoSource> getSoSources() {
        return new ArrayList<>(sources);
    }
}
