/*
 * Deletes a file or a whole directory tree depth first, children before their parent, because a
 * directory can only be deleted once it is empty.
 */
package altenor.obfuscated.util;

import java.io.File;

public class UriPathResolver {

    /**
     * Deletes a file or a directory with everything below it; true when all of it is gone.
     */
    public static boolean deleteRecursively(File file) {
        // listFiles gives null for a plain file or when the directory cannot be read, and the
        // recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A failed delete still counts as success when the file is gone anyway.
        return file.delete() || !file.exists();
    }
}
