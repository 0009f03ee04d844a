/*
 * Locates and builds the app's file storage: named directories under the external files dir,
 * falling back to internal storage when external storage is not mounted, plus a "tmp" folder where
 * temporary and crop image paths are built. getSDRootDir is the single place that picks the root;
 * the wrappers and getTmpDir all route through it, and the private getDir creates any missing
 * folder. Copy, move and delete work on plain paths and report failure through return values or
 * logged stack traces. importImageToPictures copies an image into the app's external Pictures
 * folder and returns the new path, or the input path when anything stops it.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import sh.lilith.lilithchat.jni.LilithChatInternal;

public class FileUtils {

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isSdcardMounted() {
        return isExternalStorageMounted();
    }

    public static boolean isSdCardMounted() {
        return isExternalStorageMounted();
    }

    public static boolean isSdCardAvailable() {
        return isExternalStorageMounted();
    }

    public static File getDir(Context context, String dirname) {
        return getSDRootDir(context, dirname);
    }

    public static File getStorageDir(Context context, String dirname) {
        return getSDRootDir(context, dirname);
    }

    public static String getTempPath(Context context) {
        return createTempImagePath(context);
    }

    public static String getCameraOutputPath(Context context) {
        return createTempImagePath(context);
    }

    public static String createPhotoPath(Context context) {
        return createTempImagePath(context);
    }

    /** The one file every crop is written to, in the tmp folder. */
    public static String getCropImagePath(Context context) {
        return getTmpDir(context).getAbsolutePath() + File.separator + "crop.imgcap";
    }

    /** A file path for a path or a file: url. */
    public static String normalizePath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    public static String resolveImagePath(String path) {
        return normalizePath(path);
    }

    private static File getDir(String rootpath) {
        File dir = new File(rootpath);
        // Creates the whole chain of missing parents; the mkdirs result is not checked, so the
        // returned File may not exist.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * 得到SD卡上数据的保存的根目录
     */
    public static File getSDRootDir(Context context, String dirname) {
        // Both conditions are needed: getExternalFilesDir can return null even while the medium
        // reports mounted.
        if (isExternalStorageMounted() && context.getExternalFilesDir(null) != null) {
            return getDir(context.getExternalFilesDir(null).getAbsolutePath()
                    + File.separator + dirname);
        } else {
            return getDir(context.getFilesDir().getAbsolutePath() + File.separator
                    + dirname);
        }
    }

    public static File getTmpDir(Context context) {
        File tmpFile = getSDRootDir(context, "tmp");
        tmpFile.mkdirs();
        return tmpFile;
    }

    private static final Random random = new Random();
    public static String createTempImagePath(Context context) {
        StringBuilder ans = new StringBuilder();
        ans.append(getTmpDir(context).getAbsolutePath());
        ans.append(File.separator);
        // Produces a name like "tmp_4821_<millis>.imgcap"; the random part, up to 9999999,
        // separates calls made in the same millisecond. Only the path is built, no file is
        // created.
        ans.append("tmp_").append(random.nextInt(10000000)).append("_").append(System.currentTimeMillis()).append(".imgcap");
        return ans.toString();
    }

    public static boolean copyFile(String oldPath, String newPath) {
        if (!new File(oldPath).exists()) {
            return false;
        }

        try {
            InputStream inStream = new FileInputStream(oldPath);
            // FileOutputStream truncates any existing file at newPath, so copying onto an existing
            // file replaces its contents.
            FileOutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, length);
            }
            fs.flush();
            fs.close();
            inStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void deleteFile(String path) {
        try {
            File f = new File(path);
            // The result of delete is ignored; a null path throws from the File constructor and is
            // caught here.
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean moveFile(String oldPath, String newPath) {
        // The source is deleted only after a full copy succeeds, so a failed copy leaves it in
        // place; a failed delete still returns true.
        if (copyFile(oldPath, newPath)) {
            deleteFile(oldPath);
            return true;
        }
        return false;
    }

    public static String importImageToPictures(String filepath) {
        if (!DeviceUtil.isImageImportDisabled()) {
            String dirType = Environment.DIRECTORY_PICTURES;
            // The last path segment becomes part of the new name: "/a/b.jpg" gives prefix "b.jpg".
            // Only a path of slashes alone splits to an empty array and falls back to "temp".
            String[] dirs = filepath.split("/");
            String prefix;
            if (dirs.length > 0)
                prefix = dirs[dirs.length - 1];
            else
                prefix = "temp";
            Context context = LilithChatInternal.getAppContext();
            if (context == null)
                return filepath;
            File file = context.getExternalFilesDir(dirType);
            if (file == null)
                return filepath;
            // The hash input combines a random number and the current time so repeated imports get
            // different names; substring(16) keeps the hash from index 16 on.
            String hash = KeyUtils.hash(String.valueOf(random.nextInt(10000000)) + System.currentTimeMillis()).substring(16);
            File imagePlace = new File(file, "lip_" + prefix + "_" + hash + ".imgcap");
            try {
                // The returned path changes only if saveToFile reports success; an exception keeps
                // the original path.
                if (ImageSizeUtil.saveToFile(context, Uri.parse(filepath), imagePlace)) {
                    filepath = imagePlace.toString();
                }
            } catch (Exception e) {
            }
        }
        return filepath;
    }
}
