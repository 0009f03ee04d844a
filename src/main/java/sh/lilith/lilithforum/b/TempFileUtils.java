/*
 * Builds a hard-to-repeat path for a temporary image file under the app's storage, preferring
 * external files when available. It creates the directory but not the file.
 */
package sh.lilith.lilithforum.b;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Random;

public final class TempFileUtils {

    // Temp Path
    private static final Random random = new Random();

    /**
     * 获取一个临时存储文件路径
     */
    public static String createTempFilePath(Context context) {

        String tempPath;
        // External storage is used only when it is mounted and getExternalFilesDir returns a
        // directory; otherwise the internal files directory is used. Both get a tmp subfolder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && context.getExternalFilesDir(null) != null) {
            tempPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "tmp";
        } else {
            tempPath = context.getFilesDir().getAbsolutePath() + File.separator + "tmp";
        }
        File tempF = new File(tempPath);
        if (!tempF.exists()) {
            tempF.mkdirs();
        }
        tempF.mkdirs();

        // The name is tmp_, then a random number from 0 to 9999999, an underscore, the current
        // epoch milliseconds and .imgcap; together the two numbers make a clash between calls
        // unlikely but not impossible.
        return tempF.getAbsolutePath() + File.separator + "tmp_" + random.nextInt(10000000) + "_"
                + System.currentTimeMillis() + ".imgcap";
    }
}
