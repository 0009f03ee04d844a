/*
 * Defines the sink a DownloadTask writes blocks into: start calls the listener form of initWriter
 * to learn resume state, onBlockWritten calls the snapshot form after progress, complete calls
 * flush, and fail calls cleanup.
 */
package sh.lilith.lilithchat.lib.downloader;

import java.util.Set;

interface BufferWriter
{
  String getName();

  DownloadTask.Result initWriter(final long totalSize, final long lastBlockIndex, final long blockCount, final Set<Long> unfinishedIds);

  DownloadTask.Result initWriter(final long totalSize, final long blockCount, final long blockSize, final WriterInitListener listener);

  DownloadTask.Result cleanup(final DownloadTask.Result result);

  boolean isSameTarget(final BufferWriter other);

  boolean writeBlock(final DownloadManager.WriteBuffer buffer);

  DownloadTask.Result flush();

  interface WriterInitListener
  {
    void onWriterInit(final long lastFinishedBlockIndex, final Set<Long> unfinishedBlocksIds);
  }
}
