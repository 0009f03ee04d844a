// Stand-in for SoLoader (com.facebook.soloader.DirectorySoSource).
package com.facebook.soloader;

import java.io.File;

public class DirectorySoSource extends SoSource {
    protected final File soDirectory;
    protected final int flags;

    public DirectorySoSource(File soDirectory, int flags) {
        this.soDirectory = soDirectory;
        this.flags = flags;
    }

    @Override
    public File findLibrary(String soName) {
        File f = new File(soDirectory, soName);
        return f.exists() ? f : null;
    }
}
