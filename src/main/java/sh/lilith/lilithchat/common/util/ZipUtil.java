/*
 * Streams each entry of the archive into a file under destDir, creating folders as needed. It
 * stops with an IOException on the first entry whose resolved path leaves the folder, and files
 * written before that entry stay.
 */
package sh.lilith.lilithchat.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unzips an archive into a folder; entries that would land outside the folder are refused. */
public final class ZipUtil {

    private ZipUtil() {
    }

    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        // The trailing separator keeps a sibling folder such as out2 from passing the prefix test
        // for out.
        String root = dest.getCanonicalPath() + File.separator;
        byte[] buf = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(root))
                    throw new IOException("zip entry outside target: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry only.
                    while ((n = in.read(buf)) > 0)
                        os.write(buf, 0, n);
                }
            }
        }
    }
}
