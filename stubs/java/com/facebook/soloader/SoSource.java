// Stand-in for SoLoader (com.facebook.soloader.SoSource): a place native libraries are looked up in.
package com.facebook.soloader;

import java.io.File;

public abstract class SoSource {
    public abstract File findLibrary(String soName);
}
