/*
 * Extracts a zip file on a caller-supplied Handler's thread and reports progress and completion to
 * a listener on the main thread. A Builder fills in the source, destination, overwrite flag and
 * listener, and start posts unzip to the work handler. unzip checks the source file, creates the
 * destination directory and streams entries through a ZipInputStream. extractEntry writes each
 * file entry and stops the run on the first failure. Progress is the running sum of compressed
 * entry sizes divided by the archive length, reported at most once per 1% step.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip 解压任务，针对一个 Zip 资源文件。
 */
public class UnzipTask {
    /**
     * Instances come only from Builder.
     */
    private UnzipTask() {}

    /**
     * 解压任务的进度及结束监听器。
     */
    public interface UnzipListener {
        /**
         * 解压进度回调
         *
         * @param progress      当前解压进度
         * @param sourcePath    解压资源所在路径
         * @param destPath      解压的目标路径
         */
        void onUnzipProgress(double progress, String sourcePath, String destPath);

        /**
         * 解压结束回调
         *
         * @param success       是否成功
         * @param sourcePath    解压资源所在路径
         * @param destPath      解压的目标路径
         * @param errorCode     错误码，0表示成功
         * @param errorMessage  错误信息
         */
        void onUnzipFinished(boolean success, String sourcePath, String destPath,
                             int errorCode, String errorMessage);
    }

    public static final class Builder {
        /**
         * build returns this same instance without copying it, so setters called after build still
         * change the task.
         */
        private UnzipTask task;
        
        public Builder() {
            task = new UnzipTask();
        }

        public Builder setSourcePath(String sourcePath) {
            task.sourcePath = sourcePath;
            return this;
        }

        public Builder setDestPath(String destPath) {
            task.destPath = destPath;
            return this;
        }

        public Builder setOverwrite(boolean overwrite) {
            task.overwrite = overwrite;
            return this;
        }

        public Builder setListener(UnzipListener listener) {
            task.listener = listener;
            return this;
        }

        public UnzipTask build() {
            return task;
        }
    }

    private UnzipListener listener;
    /**
     * unzip returns at once, without any callback, while this is false.
     */
    private boolean enabled = true;
    private String sourcePath;
    private String destPath;
    private boolean overwrite;
    /**
     * Last fraction sent to the listener. unzip resets it to 0 on each run.
     */
    private double lastProgress;

    public long getSourceLength() {
        // File.length gives 0 for a missing file, so both cases yield 0.
        return (null == sourcePath ? 0 : new File(sourcePath).length());
    }

    private void reportProgress(final double progress) {
        // Small steps are dropped. Example: after 0.0 is reported, 0.004 is skipped and 0.012 is
        // sent.
        if (progress - lastProgress < 0.01/* 1% */) {
            return;
        }

        lastProgress = progress;
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again when the posted task runs on the main thread.
                    if (listener != null) {
                        // Truncates to two decimals: 0.4567 becomes (int)45.67 = 45, then 0.45.
                        listener.onUnzipProgress((int)(progress*100)/100.0f,
                                sourcePath, destPath);
                    }
                }
            });
        }
    }

    private void reportFinished(final boolean success, final int code, final String message) {
        // Unlike progress, the finish callback is never throttled.
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUnzipFinished(success, sourcePath, destPath, code, message);
                    }
                }
            });
        }
    }

    /**
     * Returns false to abort the whole unzip, and true when the file was written or an existing
     * one was left alone.
     */
    private boolean extractEntry(ZipInputStream zipStream, File entry) throws IOException {
        if (entry == null) {
            return false;
        }

        // 拒绝解压到目标目录之外的条目
        if (!entry.getCanonicalPath().startsWith(new File(destPath).getCanonicalPath() + File.separator)) {
            return false;
        }

        // 覆盖模式下先删除旧文件，删除失败返回
        if (entry.exists() && overwrite) {
            if (!entry.delete()) {
                return false;
            }
        }

        // 如果文件已存在，那么就跳过
        if (entry.exists()) {
            // Without overwrite, an existing file is kept and counts as success.
            return true;
        }

        // 如果父目录不存在，那么需要先创建父目录
        if (!entry.getParentFile().exists()) {
            // The mkdirs result is not checked; a missing parent then shows up at createNewFile.
            entry.getParentFile().mkdirs();
        }

        // 创建文件，创建文件失败返回
        if (!entry.createNewFile()) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(entry);
            byte[] buffer = new byte[8096];
            int size;
            // Reads only the current entry; the zip stream returns -1 when that entry's data ends.
            while ((size = zipStream.read(buffer)) > 0) {
                fos.write(buffer, 0, size);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * This function transforms the (localized) exception into a useful string.
     * Returns null if exception is null
     * @param e the exception
     * @param newline the characters to represent a carriage return
     * @return a string version of the error
     */
    private static final String stackTraceToString(Throwable e, String newline) {
        if (e != null) {
            StringBuilder result = new StringBuilder();

            result.append(e.toString());
            result.append(newline);

            StackTraceElement[] stackArray = e.getStackTrace();
            if (stackArray != null) {
                for (int i = 0; i < stackArray.length; i++) {
                    result.append("  at ").append(stackArray[i].toString()).append(newline);
                }
            }

            Throwable cause = e.getCause();
            if (cause != null) {
                result.append("Caused by: ").append(stackTraceToString(cause, newline));
            }

            return result.toString();
        }

        return null;
    }

    /**
     * Runs on the work handler's thread. Every failure is reported with code 20.
     */
    private void unzip() {
        if (!enabled) {
            return;
        }

        // Reset so a previous run's progress does not hold back the early reports.
        lastProgress = 0;
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            reportFinished(false, 20,
                    "source file not exists");
            return;
        }

        if (sourceFile.isDirectory()) {
            reportFinished(false, 20,
                    "source file cant be dir");
            return;
        }

        long sourceLength = getSourceLength();

        File destFile = new File(destPath);
        if (!destFile.exists() || !destFile.isDirectory()) {
            destFile.mkdirs();
        }

        // Checked again because mkdirs can fail, for example when a plain file already sits at
        // destPath.
        if (!destFile.exists() || !destFile.isDirectory()) {
            reportFinished(false, 20,
                    "dest dir can't be created");
            return;
        }

        long extractedBytes = 0;
        // Kept outside the loop so the failure message can name the entry that stopped the run.
        String entryNameTemp = null;
        boolean isEntryNameAvailable = true;
        ZipInputStream inputStream = null;
        try {
            inputStream = new ZipInputStream(new FileInputStream(sourceFile));
            ZipEntry zipEntry;
            while (true) {
                zipEntry = inputStream.getNextEntry();
                if (zipEntry == null) {
                    break;
                }

                entryNameTemp = zipEntry.getName();
                // Read before the entry's data is consumed. Local headers are not counted, so the
                // total stays a little below the archive length.
                long entrySize = zipEntry.getCompressedSize();
                // Directory entries are not written, since extractEntry creates parent directories
                // as needed. The leading "/" still resolves under destFile.
                isEntryNameAvailable = zipEntry.isDirectory() || extractEntry(inputStream,
                        new File(destFile, "/" + entryNameTemp));
                // Skips any unread data so getNextEntry starts at the next header.
                inputStream.closeEntry();

                if (!isEntryNameAvailable) {
                    break;
                } else {
                    extractedBytes += entrySize;
                    // Example: a 1,000,000-byte archive whose first entry has 300,000 compressed
                    // bytes reports 0.3.
                    reportProgress(extractedBytes * 1.0f / sourceLength);
                }
            }

            // The loop ends either after the last entry or at the first entry that failed.
            if (!isEntryNameAvailable) {
                reportFinished(false, 20,
                        entryNameTemp + " write failed");
            } else {
                reportFinished(true, 0, null);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The listener gets the full stack trace text as its error message.
            reportFinished(false, 20,
                    UnzipTask.stackTraceToString(e, "\n"));
        } catch (IOException e) {
            e.printStackTrace();
            reportFinished(false, 20,
                    UnzipTask.stackTraceToString(e, "\n"));
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开始执行解压任务
     *
     * @param workHandler   主要用于解压线程定义，如果传入 <code>null</code>，那么不会执行任何任务。
     */
    public void start(final Handler workHandler) {
        // With a null handler nothing runs and no callback is sent.
        if (workHandler == null) {
            return;
        }

        // From here unzip runs on the handler's thread, and its callbacks come back on the main
        // looper.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                unzip();
            }
        });
    }
}
