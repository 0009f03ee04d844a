/*
 * Collects a whole download in one in-memory byte array and hands it back from flush.
 * initWriter(fileSize, ...) sizes the array to the file length, and writeBlock copies each block
 * into it at its task's offsets. flush checks the MD5 if one is expected, then puts the array in
 * the result Bundle under "output". initWriter must run before any writeBlock, and after flush a
 * later initWriter allocates a fresh array.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.lib.log.Logger;

class ByteOutputWriter implements BufferWriter {
    private byte[] buffer;
    private String expectedMd5;
    private final Set<Long> receivedOffsets = new HashSet<>();
    private long lastOffset = -1;

    ByteOutputWriter(String expectedMd5) {
        this.expectedMd5 = expectedMd5;
    }

    /**
     * The array is kept only if its length matches and the new offset is past lastOffset;
     * otherwise all progress resets. Example: length 500 and lastOffset 200 keep the array for
     * offset 300, but offset 100 resets it.
     */
    private boolean ensureBuffer(long fileSize, long offset) {
        if (!(buffer != null && buffer.length == fileSize && lastOffset >= 0 && lastOffset < offset)) {
            buffer = new byte[(int)fileSize];
            lastOffset = -1;
            receivedOffsets.clear();

            return false;
        }

        return true;
    }

    @Override
    public boolean writeBlock(DownloadManager.WriteBuffer block) {
        if (block == null || block.task == null || block.buffer == null) {
            return false;
        }
        // Both offsets are inclusive: start 100 and end 199 copy block.buffer[0..99] into
        // buffer[100..199].
        int start = (int)block.task.getStartOffset();
        int end = (int)block.task.getEndOffset();
        if (end < start || start < 0 || end >= buffer.length) {
            return false;
        }

        for (int i = start; i <= end; i++) {
            buffer[i] = block.buffer[i-start];
        }

        return true;
    }

    @Override
    public boolean isSameTarget(BufferWriter otherWriter) {
        // Any other ByteOutputWriter counts as the same target.
        return otherWriter instanceof ByteOutputWriter;
    }

    @Override
    public DownloadTask.Result initWriter(long fileSize, long offset, long fileSave, WriterInitListener listener) {
        ensureBuffer(fileSize, offset);
        if (listener != null) {
            // After a reset this reports -1 and an empty set.
            listener.onWriterInit(lastOffset, new HashSet<>(receivedOffsets));
        }
        return DownloadTask.Result.ofSuccess();
    }

    @Override
    public DownloadTask.Result initWriter(long targetSideMaxOffset, long startOffset, long totalLengthToSave, Set<Long> receivedOffsets) {
        lastOffset = startOffset;
        if (receivedOffsets != null) {
            this.receivedOffsets.addAll(receivedOffsets);
        }

        return DownloadTask.Result.ofSuccess();
    }

    @Override
    public DownloadTask.Result flush() {
        // A mismatch returns code 21 and keeps the buffer. Hex case is ignored in the comparison.
        if (expectedMd5 != null && expectedMd5.length() > 0) {
            long beginTime = System.currentTimeMillis();
            String actualMd5 = HashUtils.md5(buffer);
            log("md5 check finished, consumption is %d...",
                    System.currentTimeMillis() - beginTime);
            if (!expectedMd5.equalsIgnoreCase(actualMd5)) {
                DownloadTask.Result downloadResult = new DownloadTask.Result();
                downloadResult.code = 21;
                downloadResult.message = "MD5 mismatch";
                return downloadResult;
            }
        }

        DownloadTask.Result result = DownloadTask.Result.ofSuccess();
        if (buffer != null && buffer.length > 0) {
            result.data = new Bundle();
            result.data.putByteArray("output", buffer);
            // The array now belongs to the Bundle.
            buffer = null;
        }
        return result;
    }

    @Override
    public DownloadTask.Result cleanup(DownloadTask.Result result) {
        return result;
    }

    @Override
    public String getName() {
        return null;
    }

    private static void log(String format, Object... args) {
        Logger.log("ByteOutputWriter: " + String.format(format, args));
    }
}
