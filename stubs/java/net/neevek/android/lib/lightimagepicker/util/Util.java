// Stand-in for LightImagePicker's util class (net.neevek.android.lib.lightimagepicker.util.Util,
// obfuscated name kept): a(src, dst) copies a file and tells whether it worked.
package net.neevek.android.lib.lightimagepicker.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    public static boolean a(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
