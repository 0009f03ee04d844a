/*
 * Static helpers for file, asset and raw-resource I/O, Properties persistence and SDK path
 * building. The read helpers funnel through readStream, which joins lines and closes the stream it
 * is given. The copy helpers skip the copy when a destination of matching length already exists.
 * The path helpers nest the cache and log directories under getSdkRootDir. Failures are printed
 * and reported as null or false, so callers must check return values.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class FileUtils {
    /**
     * Chunk size for the byte buffer in the copy loops of copyRawResource and copyAsset.
     */
    public static final int BUFFER_SIZE = 8096;

    public static String getCacheDir() {
        // Built by string concatenation, so the result ends with "/" and the directory is not
        // created here.
        return getSdkRootDir() + "cache/";
    }

    /**
     * 读取指定id的raw资源的内容
     *
     * @return 资源内容, 资源不存在时为 null
     */
    public static String readRawResource(Context context, int resId) {
        if (context == null)
            return null;
        InputStream stream = null;
        try {
            stream = context.getResources().openRawResource(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        // readStream closes the stream through its reader, so this method does not close it
        // itself.
        return FileUtils.readStream(stream);
    }

    /**
     * 读取Asset里文件的内容
     */
    public static String readAssetString(Context context, String fileName) {
        if (context == null || fileName == null)
            return null;
        try {
            InputStream stream = context.getAssets().open(fileName);
            // When open throws IOException, control falls through to return null.
            return FileUtils.readStream(stream);
        } catch (IOException ignored) {
        }
        return null;
    }


    /**
     * 读取指定流的内容
     *
     * @return string content of stream
     */
    public static String readStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(stream));
            boolean isFirstLine = true;
            String line;
            // Lines are joined with '\n' and a trailing line break is dropped, e.g. "a\r\nb\n"
            // reads back as "a\nb".
            while ((line = reader.readLine()) != null) {
                if (isFirstLine) {
                    isFirstLine = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error, any partial content is discarded and null is returned.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }


    /**
     * 保存Properties到本地SD卡
     *
     * @param pPath
     *            properties文件路径
     */
    public static final void saveProperties(Properties properties, String pPath, boolean append) {
        if (properties == null) {
            return;
        }

        final File file = new File(pPath);
        // A path that names an existing directory is left untouched.
        if (file.isDirectory()) {
            return;
        }

        // Creates missing parent directories and then the file; creation errors are only printed,
        // and the existence check below decides whether to continue.
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (!file.exists()) {
            return;
        }

        OutputStream output = null;
        try {
            // With append true, store adds a new block with its own date comment; when the file is
            // loaded, a key repeated in a later block replaces the earlier value.
            output = new FileOutputStream(file,append);
            properties.store(output, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 从raw文件夹当中拷贝文件
     *
     * @return 是否拷贝成功
     */
    public static final boolean copyRawResource(Context ctx, int resId, File dstPath) {
        if (ctx == null || dstPath == null) {
            return false;
        }

        InputStream input = null;
        OutputStream output = null;

        try {
            input = ctx.getResources().openRawResource(resId);
            // The value from available() is taken as the resource length for the up-to-date check
            // below.
            int size = input.available();

            if (dstPath.exists()) {
                // A destination of equal length counts as already copied and returns true without
                // comparing contents.
                if (dstPath.length() == size) {
                    return true;
                } else {
                    // A mismatched destination is deleted so that createNewFile below can succeed.
                    dstPath.delete();
                }
            }

            File val = dstPath.getParentFile();
            val.mkdirs();
            // If the file cannot be newly created, the method returns false before any bytes are
            // written.
            if (dstPath.createNewFile() && dstPath.exists()) {
                output = new FileOutputStream(dstPath);
            } else {
                return false;
            }
            int count = 0;
            byte buffer[] = new byte[BUFFER_SIZE];
            // Copies BUFFER_SIZE-byte chunks until read returns a non-positive count.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns true only after the full copy loop; any exception above returns false instead.
        return true;
    }

    /**
     * 从asset文件夹中拷贝文件
     *
     * @return 是否拷贝成功
     */
    public static final boolean copyAsset(Context ctx, String rawFilePathName, File dstPath) {
        // Same flow as copyRawResource, except that the source is opened from the asset manager by
        // path.
        if (ctx == null || rawFilePathName == null || dstPath == null) {
            return false;
        }

        InputStream input = null;
        OutputStream output = null;

        try {

            input = ctx.getAssets().open(rawFilePathName);

            // As in copyRawResource, available() supplies the length that an existing destination
            // must match to skip the copy.
            int size = input.available();

            if (dstPath.exists()) {
                if (dstPath.length() == size) {
                    return true;
                } else {
                    dstPath.delete();
                }
            }

            File val = dstPath.getParentFile();
            val.mkdirs();
            if (dstPath.createNewFile() && dstPath.exists()) {
                output = new FileOutputStream(dstPath);
            } else {
                return false;
            }
            int count = 0;
            byte buffer[] = new byte[BUFFER_SIZE];
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * 加载资产图片
     *
     * @param context 上下文
     * @param fileName 文件名
     * @param density 密度
     *
     * @return drawable
     */
    public static Drawable loadAssetDrawable(Context context, String fileName, int density) {
        if (context == null || fileName == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null) {
                // The density tag set here controls how the BitmapDrawable scales the bitmap
                // against the display's density.
                bitmap.setDensity(density);
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (IOException ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Also reached when the asset is missing or decodeStream cannot decode it.
        return null;
    }


    /**
     * 判断指定url是否可用
     *
     * @return 是否可用
     */
    public static final boolean isUrlReachable(String url) {
        try {
            // Performs network I/O on the calling thread; a malformed or null URL, or any
            // connection failure, yields false.
            URL __url = new URL(url);
            URLConnection conn = __url.openConnection();
            // Success only means the input stream could be obtained; its content is never read.
            conn.getInputStream();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 寻找最旧的文件
     *
     * @param dir
     *            某个文件夹
     */
    public static File findOldestFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return null;
        }
        File oldestFile = null;
        // Starting from the current time skips files stamped now or later; ties keep the first
        // file listed.
        long oldestTimeStamp = System.currentTimeMillis();

        long val;
        File files[] = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file != null && file.exists()) {
                    // lastModified returns 0 for a file that vanished since listing, which would
                    // make that file the oldest.
                    val = file.lastModified();
                    if (val < oldestTimeStamp) {
                        oldestFile = file;
                        oldestTimeStamp = val;
                    }
                }
            }
        }

        return oldestFile;
    }

    public static final Properties loadProperties(String pPath) {
        File file = new File(pPath);
        // A missing path or a directory yields null instead of empty Properties.
        if (!file.exists() || file.isDirectory()) {
            return null;
        }

        InputStream input = null;
        try {
            input= new FileInputStream(file);

            Properties properties = new Properties();
            properties.load(input);
            return properties;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only mounted storage reports false.
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    public static String getSdkRootDir() {
        // Combines the external storage root, the package name from SdkRuntime and a fixed folder,
        // ending with "/".
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + SdkRuntime.getInstance().getPackageName() + "/lilith_sdk/";
    }

    public static String getLogDir() {
        return getSdkRootDir() + "log/";
    }

    /**
     * 获取emulator配置的绝对路径
     */
    public static String getEmulatorConfigPath() {
        // A fixed path under the external storage root, independent of the package name.
        return Environment.getExternalStorageDirectory().getPath() + "/.lilith_sdk_config/" + "lilith_sdk_emulator" + ".properties";
    }

    public static String getLastSegment(String string) {

        if (TextUtils.isEmpty(string)) {
            return "";
        }
        // Splits on a literal dot: "com.a.b" gives "b", a string without dots is returned whole,
        // "a." gives "a" because trailing empty parts are dropped, and "." gives an empty array
        // and so "".
        String[] secs =  string.split("\\.");
        if(secs!=null && secs.length>0){
            return secs[secs.length-1];
        }
        return "";
    }

    /**
     * 获取奇葩设备的配置文件绝对路径
     */
    public static String getOddDeviceConfigPath() {
        // Sits in the same hidden folder as the emulator config, differing only in file name.
        return Environment.getExternalStorageDirectory().getPath() + "/.lilith_sdk_config/" + ("lilith_sdk_odd_device") + ".properties";
    }

    /**
     * Recursively sums file lengths; directories contribute only their children, and an unreadable
     * listing counts as 0.
     */
    public static long calculateSize(File file) {
        long total = 0;
        if (file == null || !file.exists()) {
            return total;
        }
        if (file.isDirectory()) {
            final File[] sons = file.listFiles();
            if (sons != null && sons.length > 0) {
                for (File son : sons) {
                    total += calculateSize(son);
                }
            }
        } else {
            total = file.length();
        }

        return total;
    }
}
