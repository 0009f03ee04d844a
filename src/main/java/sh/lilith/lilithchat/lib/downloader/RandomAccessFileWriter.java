/*
 * Writes downloaded blocks straight into a ".tmp" file beside the target, keeps a ".cfg" file
 * describing progress so an interrupted download can resume, and on completion renames the temp
 * file to the target and optionally checks its MD5. The listener-taking initWriter must run first:
 * it sets tempFile and configFile and restores or resets lastOffset and completedOffsets. Then
 * writeBlock stores each block, the Set-taking initWriter rewrites the progress record, and flush
 * finishes. The config holds 8-byte longs: the total length, the last block index, completed
 * indices below it, and a -1 terminator.
 */
package sh.lilith.lilithchat.lib.downloader;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.lib.log.Logger;

/**
 * tempFile and configFile stay null until the listener-taking initWriter has run, so writeBlock
 * returns false before that.
 */
class RandomAccessFileWriter implements BufferWriter {

  /**
   * Prefixes the class name and formats with String.format before handing the text to Logger.log.
   */
  private static void logInfo(String format, Object... args) {
    Logger.log("RandomAccessFileWriter: " + String.format(format, args));
  }

  private File targetFile;
  private File tempFile;
  private File configFile;
  /**
   * Expected hash of the finished file; null or empty skips the check in flush.
   */
  private String md5;

  // 持久化写配置文件的耗时
  private long configWriteTime;

  RandomAccessFileWriter(File target, String md5) {
    targetFile = target;
    this.md5 = md5;
    configWriteTime = 0;
  }

  /**
   * Highest block index read from or written to the config, -1 when none; completedOffsets keeps
   * only indices below it.
   */
  private long lastOffset = -1;
  private final Set<Long> completedOffsets = new HashSet<Long>();

  /**
   * Called whenever a config is rejected, so values read before the failure do not leak into a
   * resume.
   */
  private void resetState() {
    lastOffset = -1;
    completedOffsets.clear();
  }

  /**
   * Returns true only if the config matches totalLength and holds a last index within [0,
   * totalBlock); on a false result from a format check the state is reset.
   */
  private boolean loadConfig(long totalLength, long totalBlock) {
    if (configFile == null || !configFile.exists()) {
      return false;
    }
    boolean result = true;

    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(configFile, "r");

      // Twenty-four bytes is the smallest valid record: three longs for length, last index and the
      // -1 terminator.
      if (raf.length() < 24) {
        result = false;
        resetState();
        return result;
      }
      long fileLength = raf.readLong();
      if (fileLength != totalLength) {
        result = false;
        resetState();
        return result;
      }
      lastOffset = raf.readLong();
      if (lastOffset < 0 || lastOffset >= totalBlock) {
        result = false;
        resetState();
        return result;
      }
      while (true) {
        long number = raf.readLong();
        if (number == -1) {
          break;
        }
        // Entries at or above lastOffset, or negative, are skipped rather than failing the load.
        if (number >= 0 && number < lastOffset) {
          completedOffsets.add(number);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A record without its -1 terminator ends in EOFException, which still counts as loaded with
      // the entries read so far.
      if (e instanceof EOFException) {
        result = true;
      } else {
        result = false;
      }
    } finally {
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    }
    return result;
  }

  @Override
  public boolean writeBlock(DownloadManager.WriteBuffer dataBlock) {
    if (dataBlock == null || dataBlock.task == null || dataBlock.buffer == null) {
      return false;
    }
    boolean result = true;

    RandomAccessFile raf = null;
    try {
      if (tempFile != null && tempFile.exists() && !tempFile.isDirectory()) {
        raf = new RandomAccessFile(tempFile.getAbsolutePath(), "rw");
        long from = dataBlock.task.getStartOffset();
        long to = dataBlock.task.getEndOffset();
        if (to < from) {
          result = false;
          return result;
        }
        raf.seek(from);
        // The end offset is inclusive: a task from 100 to 199 writes 100 bytes taken from buffer
        // index 0.
        raf.write(dataBlock.buffer, 0, (int) (to - from + 1));
      } else {
        result = false;
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      result = false;
    } catch (IOException e) {
      e.printStackTrace();
      result = false;
    } finally {
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  @Override
  public boolean isSameTarget(BufferWriter bw) {
    boolean result = false;
    if (bw instanceof RandomAccessFileWriter) {
      // File.equals compares abstract pathnames, so two writers for the same path count as the
      // same target.
      result = targetFile != null && targetFile.equals(((RandomAccessFileWriter) bw).targetFile);
    }
    return result;
  }

  @Override
  public String getName() {
    return targetFile != null ? targetFile.getPath() : null;
  }

  @Override
  public DownloadTask.Result initWriter(long totalLength, long currentOffset, long totalBlock, Set<Long> completedOffsets) {
    long current = System.currentTimeMillis();
    File config = configFile;
    if (config == null) {
      DownloadTask.Result result = new DownloadTask.Result();
      result.code = -1;
      result.message = "config file is null";
      return result;
    }
    if (!config.exists()) {
      try {
        configFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!configFile.exists()) {
      DownloadTask.Result result = new DownloadTask.Result();
      result.code = -1;
      result.message = "config file not exists";
      return result;
    }
    boolean success = true;
    RandomAccessFile raf = null;

    try {
      raf = new RandomAccessFile(configFile, "rw");
      if (raf.length() == 0) {
        // first time write
        raf.writeLong(totalLength);
      }
      // Skips the 8-byte length header so only the progress part is replaced.
      raf.seek(8);
      if (currentOffset < 0 || currentOffset >= totalBlock) {
        DownloadTask.Result result = new DownloadTask.Result();
        result.code = -1;
        result.message = "config file format error";
        return result;
      }
      raf.writeLong(currentOffset);
      for (long offset : completedOffsets) {
        if (offset >= 0 && offset < currentOffset) {
          raf.writeLong(offset);
        }
      }
      raf.writeLong(-1);
      // Truncates after the terminator, dropping leftover bytes from a longer earlier record.
      raf.setLength(raf.getFilePointer());
    } catch (IOException e) {
      e.printStackTrace();
      success = false;
    } finally {
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (success) {
      // Only successful writes add to the accumulated time logged by flush.
      configWriteTime += System.currentTimeMillis() - current;
      return DownloadTask.Result.ofSuccess();
    } else {
      DownloadTask.Result result = new DownloadTask.Result();
      result.code = -1;
      result.message = "update config file failed";
      return result;
    }
  }

  @Override
  public DownloadTask.Result initWriter(long totalLength, long totalBlock, long chunkLength, WriterInitListener writerInitListener) {
    if (targetFile != null) {
      if (targetFile.exists()) {
        DownloadTask.Result result = new DownloadTask.Result();
        result.code = 23;
        result.message = "file already exists";
        return result;
      } else {
        File parent = targetFile.getParentFile();
        if (parent != null) {
          if (parent.exists() || parent.mkdirs()) {
            tempFile = new File(parent, targetFile.getName() + ".tmp");
            configFile = new File(parent, targetFile.getName() + ".cfg");
            // Resume is tried only when both the temp data and its config survive.
            boolean useExists = tempFile.exists() && configFile.exists();
            boolean success = false;
            if (useExists) {
              // old file exists
              success = loadConfig(totalLength, totalBlock);

              if (success) {
                // The temp file must already cover every block up to lastOffset: with chunkLength
                // 1024, totalBlock 10 and lastOffset 3 it needs at least 4096 bytes; with
                // lastOffset 9 it needs the whole totalLength.
                long lastLength = lastOffset != (totalBlock - 1) ? (lastOffset + 1) * chunkLength : totalLength;
                if (lastLength > tempFile.length()) {
                  success = false;
                }
              }
            }
            // The listener is called even when resume failed; it then receives -1 and an empty
            // set, as nothing of the old files is kept.
            if (!success) {
              resetState();
            }
            if (writerInitListener != null) {
              writerInitListener.onWriterInit(lastOffset, new HashSet<Long>(completedOffsets));
            }
            if (!success) {
              // Both leftovers are removed so a fresh download does not mix with stale data.
              tempFile.delete();
              configFile.delete();
              if (tempFile.exists() || configFile.exists()) {
                DownloadTask.Result result = new DownloadTask.Result();
                result.code = 20;
                result.message = "temp or conf file exists";
                return result;
              }
            }
            try {
              // createNewFile leaves an existing file alone, so resumed data is kept.
              tempFile.createNewFile();
            } catch (IOException e) {
              e.printStackTrace();
            }
            if (!tempFile.exists()) {
              DownloadTask.Result result = new DownloadTask.Result();
              result.code = 20;
              result.message = "temp file can't be created";
              return result;
            }
            return DownloadTask.Result.ofSuccess();
          } else {
            DownloadTask.Result result = new DownloadTask.Result();
            result.code = 20;
            result.message = "directory can't be created";
            return result;
          }
        } else {
          DownloadTask.Result result = new DownloadTask.Result();
          result.code = 3;
          result.message = "writer success result null";
          return result;
        }
      }
    } else {
      DownloadTask.Result result = new DownloadTask.Result();
      result.code = 3;
      result.message = "download target path can't be null";
      return result;
    }

  }

  @Override
  public DownloadTask.Result cleanup(DownloadTask.Result result) {
    // Returns the given result unchanged.
    return result;
  }

  @Override
  public DownloadTask.Result flush() {
    // A target that already exists is accepted without renaming.
    if (targetFile.exists() || tempFile.renameTo(targetFile)) {
      if (!targetFile.exists()) {
        DownloadTask.Result result = new DownloadTask.Result();
        result.code = 20;
        result.message = "target file not found";
        return result;
      }
      // The config is deleted before the MD5 check, so a mismatch cannot be resumed; its target is
      // deleted, so the next download starts afresh.
      if (configFile != null && configFile.exists()) {
        configFile.delete();
      }

      // check md5
      if (md5 != null && md5.length() > 0) {
        long current = System.currentTimeMillis();
        String fileMd5 = HashUtils.computeHash(targetFile.getPath());
        logInfo("md5 check finished, consumption is %d...", System.currentTimeMillis() - current);
        // The comparison ignores case, so upper and lower case hex digests both match.
        if (!md5.equalsIgnoreCase(fileMd5)) {
          targetFile.delete();
          DownloadTask.Result result = new DownloadTask.Result();
          result.code = 21;
          result.message = "MD5 mismatch";
          return result;
        }
      }
      logInfo("onDownloadSuccess, total write config interval is %d...", configWriteTime);
      return DownloadTask.Result.ofSuccess();
    } else {
      DownloadTask.Result result = new DownloadTask.Result();
      result.code = 20;
      result.message = "temp file rename failed";
      return result;
    }
  }

}
