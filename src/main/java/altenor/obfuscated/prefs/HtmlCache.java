/*
 * Unpacks a zip archive stored in AppCache into its html directory and resolves paths inside it.
 * unzip replaces the whole directory each time, checks each entry stays inside it, and reports
 * success as a boolean instead of throwing; clearHtml removes the directory, and getHtmlPath joins
 * a relative path onto it.
 */
package altenor.obfuscated.prefs;

import altenor.obfuscated.util.UriPathResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HtmlCache {

    public static void clearHtml() {
        AppCache cache = AppCache.getInstance();

        File htmlDir = cache.getHtmlDir();
        if (htmlDir.exists()) {
            UriPathResolver.deleteRecursively(htmlDir);
        }
    }

    public static boolean unzip(String key) {
        AppCache cache = AppCache.getInstance();

        File htmlDir = cache.getHtmlDir();
        InputStream input = cache.openInputStream(key);

        if (input == null) {
            return false;
        }

        // The old tree is removed first so files from an earlier archive cannot linger; if that
        // fails, nothing is extracted.
        if (htmlDir.exists()) {
            if (!UriPathResolver.deleteRecursively(htmlDir)) {
                return false;
            }
        }
        htmlDir.mkdir();

        ZipInputStream zip = new ZipInputStream(input);
        byte[] buffer = new byte[4096];
        try {
            final String htmlDirPath = htmlDir.getCanonicalPath();
            for (ZipEntry ze; (ze = zip.getNextEntry()) != null; ) {
                final File file = new File(htmlDir, ze.getName());
                final String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry named "../x" ends outside
                // htmlDir, fails this check and aborts the extraction.
                if (!filePath.equals(htmlDirPath)
                        && !filePath.startsWith(htmlDirPath + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " +
                            ze.getName());
                }
                // Parents are created for file entries too, since archives may omit explicit
                // directory entries.
                final File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                }
                if (ze.isDirectory()) {
                    continue;
                }
                OutputStream output = new FileOutputStream(file);
                try {
                    for (int read; (read = zip.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                } finally {
                    output.close();
                }
            }
        } catch (IOException e) {
            // Any I/O failure returns false, and files written before the failing entry stay on
            // disk.
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Closing the zip stream also closes the cached input stream it wraps.
                zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static String getHtmlPath(String path) {
        return new File(AppCache.getInstance().getHtmlDir(), path).getAbsolutePath();
    }

}
