/*
 * Tracks one URL download split into fixed-size blocks and moves its status from pending (0)
 * through downloading (1) to success (2) or fail (3). Builder picks a file-backed or in-memory
 * writer; setTotalSize derives the block count and calls start, which initializes the writer and
 * may requeue unfinished blocks for resume. nextBlock hands out blocks, finishBlock records each
 * fetch result and onBlockWritten records each write, advancing progress and completion. lock
 * guards status changes and pendingBlocks, activeLock guards activeBlocks, and every event is
 * posted to the looper for both listener kinds. An optional SpeedMonitor thread fails the task
 * when ten half-second samples all fall below the threshold.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.lib.log.Logger;

public class DownloadTask
{
	/**
	 * Taken by start, complete, fail, nextBlock and onBlockWritten; being reentrant, complete and
	 * fail can be called while start or onBlockWritten already hold it.
	 */
	private final Lock lock = new ReentrantLock();

	// meta
	private URL url;
	/**
	 * Set in build: a RandomAccessFileWriter when a file was given, otherwise a ByteOutputWriter.
	 */
	private BufferWriter writer;
	/**
	 * Volatile because the callbacks read it on the looper thread; notifySuccess and notifyFail
	 * clear it after use so no later event reaches it.
	 */
	private volatile Listener listener;
	private volatile ProgressCallback progressListener;
	private String tag;

	// config
	private int blockSize;
	private int maxRetry;
	/**
	 * Compared with SpeedMonitor samples in bytes per second; a value of 0 or less means no
	 * monitor is started.
	 */
	private double speedThreshold;

	private Looper looper;

	// state
	private SpeedMonitor speedMonitor;

	/**
	 * Blocks handed out or requeued and not yet written; a block leaves only through a successful
	 * onBlockWritten.
	 */
	private Queue<Block> pendingBlocks = new LinkedBlockingQueue<Block>();
	/**
	 * Indexes of blocks handed out or resumed but not yet written, guarded by activeLock; copied
	 * before iterating so the lock is held only briefly.
	 */
	private Set<Long> activeBlocks = new HashSet<>();
	private final Lock activeLock = new ReentrantLock();

	private long totalSize = 0;
	private long lastBlockIndex = -1; // highest block index written so far

	private long blockCount = 0;
	private long writeInterval = 0;
	/**
	 * Baselines of the last progress notification: percent gates the next one and bytes/time give
	 * the speed reported with it.
	 */
	private double lastProgressPercent = 0;
	private long lastProgressBytes = 0;
	private long lastProgressTime = System.currentTimeMillis();

	// meta
	Options options = new Options();
	/**
	 * Volatile because finishBlock, the fast path of onBlockWritten and SpeedMonitor read it
	 * without the lock.
	 */
	volatile int status = 0; // 0 pending, 1 downloading, 2 success, 3 fail

	private DownloadTask()
	{
	}

	private Looper getLooper()
	{
		return (looper != null) ? looper : Looper.getMainLooper();
	}

	/**
	 * Must run before setTotalSize, which divides by blockSize; a null config leaves block size,
	 * retry limit and threshold at zero.
	 */
	void applyConfig(final DownloadManager.DownloadConfig config)
	{
		if (config != null)
		{
			this.blockSize = config.maxBlockSize;
			this.maxRetry = config.maxBlockRetryCount;
			this.speedThreshold = config.minDownloadSpeed;
		}
	}

	/**
	 * Example: totalSize 2,500,000 with blockSize 1,048,576 gives 2.38, rounded up to 3 blocks. A
	 * size of 0 or less keeps the old size and count, yet start still runs and its result is
	 * returned.
	 */
	boolean setTotalSize(final long totalSize)
	{
		if (totalSize > 0)
		{
			this.totalSize = totalSize;
			this.blockCount = (long) Math.ceil(totalSize * 1.0 / this.blockSize);
		}
		return this.start();
	}

	/**
	 * Matches when both URLs are equal and the other task's writer reports the same target as this
	 * one's.
	 */
	boolean isSameTarget(final DownloadTask task)
	{
		return task != null && task.url != null && task.writer != null && task.url.equals(this.url) && task.writer.isSameTarget(this.writer);
	}

	/**
	 * Prefers the first idle pending block, such as one reset by a failed fetch; otherwise appends
	 * a block one past the highest index seen. Example: pending blocks 3 and 4 both downloading,
	 * lastBlockIndex 5, blockCount 8 gives new block 6. Returns null when not downloading or when
	 * every index is assigned; marking the block downloading also counts an attempt.
	 */
	Block nextBlock()
	{
		Block result = null;
		this.lock.lock();
		try
		{
			if (this.status == 1)
			{
				long maxUnitIndex = -1;
				for (Block unit : this.pendingBlocks)
				{
					if (unit == null)
					{
						continue;
					}

					if (maxUnitIndex < unit.index)
					{
						maxUnitIndex = unit.index;
					}
					if (unit.state == 0)
					{
						result = unit;
						break;
					}
				}

				if (result == null)
				{
					// After a resume, pendingBlocks may hold only earlier unfinished blocks, so
					// new indexes must continue past the last written one.
					maxUnitIndex = Math.max(maxUnitIndex, this.lastBlockIndex);
					if (maxUnitIndex < this.blockCount - 1)
					{
						result = new Block(this, maxUnitIndex + 1);
						this.pendingBlocks.offer(result);
					}
				}
				if (result != null)
				{
					result.markDownloading();

					this.activeLock.lock();
					try
					{
						this.activeBlocks.add(result.index);
					}
					finally
					{
						this.activeLock.unlock();
					}
				}
			}
		}
		finally
		{
			this.lock.unlock();
		}
		return result;
	}

	/**
	 * A failed fetch resets the block to idle so nextBlock retries it; retryCount counts attempts,
	 * so with maxRetry 3 the task fails when the fourth attempt fails. A null result fails with
	 * code -2. Returns false when the block was not downloading.
	 */
	boolean finishBlock(final Block block, final Fetcher.FetchResult result)
	{
		if (this.status == 1 && block != null)
		{
			boolean isSuccess = result != null && result.isSuccess();
			boolean success = block.markFinished(isSuccess);
			if (!isSuccess && block.retryCount > this.maxRetry)
			{
				final Result resultObj = new Result();
				resultObj.code = (result != null ? result.code : -2);
				resultObj.message = (result != null ? result.message : "download over retry");
				this.fail(resultObj);
			}
			return success;
		}
		return false;
	}

	/**
	 * Status is checked before and after taking the lock because another thread may fail the task
	 * in between; indexes outside 0..blockCount-1 are ignored.
	 */
	void onBlockWritten(final Block block, final boolean success)
	{
		if (this.status != 1)
		{
			return;
		}
		this.lock.lock();
		try
		{
			if (this.status != 1 || block == null || block.index >= this.blockCount || block.index < 0)
			{
				return;
			}
			if (success)
			{
				// update last written block index
				if (this.lastBlockIndex < block.index)
				{
					this.lastBlockIndex = block.index;
				}

				// block is no longer active
				this.activeLock.lock();
				try
				{
					this.activeBlocks.remove(block.index);
				}
				finally
				{
					this.activeLock.unlock();
				}

				// remove block from pending blocks
				this.pendingBlocks.remove(block);

				// update progress if needed
				final long bytes = this.getDownloadedBytes();
				final double percent = this.totalSize > 0 ? bytes * 100.0 / this.totalSize : 0;
				if (this.totalSize > 0)
				{
					logInfo("downloaded progress: %.1f percents...", percent);
				}
				// Notifies only when percent rises; speed is bytes per second since the last
				// notification, e.g. 2,000,000 more bytes over 4000 ms gives 500,000.
				if (percent > this.lastProgressPercent)
				{
					Set<Long> activeBlocks = new HashSet<>();
					this.activeLock.lock();
					try
					{
						activeBlocks.addAll(this.activeBlocks);
					}
					finally
					{
						this.activeLock.unlock();
					}
					// Passes the writer the current last index together with a copy of the
					// still-active indexes.
					this.writer.initWriter(this.totalSize, this.lastBlockIndex, this.blockCount, activeBlocks);

					long currentTime = System.currentTimeMillis();
					double speed = (bytes - this.lastProgressBytes) * 1000.0 / (currentTime - lastProgressTime);

					this.lastProgressPercent = percent;
					this.lastProgressBytes = bytes;
					this.lastProgressTime = currentTime;

					this.notifyProgress(percent / 100f, speed);
				}

				// update completion if needed
				if (this.pendingBlocks.isEmpty() && this.activeBlocks.isEmpty() && this.lastBlockIndex == this.blockCount - 1)
				{
					this.complete();
				}
			}
			else
			{
				// A failed write fails the task at once with code 20, with no retry.
				final Result resultObj = new Result();
				resultObj.code = 20;
				resultObj.message = "writer buffer to local error, block index = " + block.index;
				this.fail(resultObj);
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Estimates bytes in whole blocks. Example: totalSize 2,500,000, blockSize 1,048,576, last
	 * block written and one block active gives 2,500,000 - 1,048,576 = 1,451,424.
	 */
	private long getDownloadedBytes()
	{
		if (this.lastBlockIndex == this.blockCount - 1)
		{
			// last block has been written, subtract the blocks still active

			int activeBlockCount = 0;
			this.activeLock.lock();
			try
			{
				activeBlockCount = this.activeBlocks.size();
			}
			finally
			{
				this.activeLock.unlock();
			}
			return this.totalSize - activeBlockCount * this.blockSize;
		}
		else
		{
			// blocks up to the last written one, minus those still active
			long finishedCount = this.countCompletedBlocks();
			return finishedCount * this.blockSize;
		}
	}

	/**
	 * Adds the partial bytes of blocks still downloading, so SpeedMonitor sees progress inside
	 * blocks rather than only at block boundaries.
	 */
	private long getCurrentBytes()
	{
		long bytes = this.getDownloadedBytes();

		this.lock.lock();
		try
		{
			for (Block block : this.pendingBlocks)
			{
				if (block != null && block.state == 1)
				{
					bytes += block.downloadedBytes;
				}
			}
		}
		finally
		{
			this.lock.unlock();
		}
		return bytes;
	}

	/**
	 * Counts indexes 0..lastBlockIndex minus active indexes below it. Example: lastBlockIndex 5
	 * with active {2, 7} gives 6 - 1 = 5; with nothing written, -1 + 1 gives 0.
	 */
	private long countCompletedBlocks()
	{
		Set<Long> activeIndexes = new HashSet<>();
			this.activeLock.lock();
			try
			{
				activeIndexes.addAll(this.activeBlocks);
			}
			finally
			{
				this.activeLock.unlock();
			}

		int incompleteCount = 0;
		for (Long activeIndex : activeIndexes)
		{
			if (activeIndex < this.lastBlockIndex)
			{
				++incompleteCount;
			}
		}
		return this.lastBlockIndex + 1 - incompleteCount;
	}

	/**
	 * Runs only from pending; a null URL fails with code 3. Status becomes 1 only after the writer
	 * initializes, so the start notification carries the resumed percent. A null writer result
	 * counts as code -1, code 23 completes at once, and any other failure fails the task.
	 */
	boolean start()
	{
		this.lock.lock();
		try
		{
			if (this.status != 0)
			{
				return false;
			}
			if (this.url == null)
			{
				final Result resultObj = new Result();
				resultObj.code = 3;
				resultObj.message = "url can't be null";
				this.fail(resultObj);
				return false;
			}
			Result startResult = this.writer.initWriter(this.totalSize, this.blockCount, this.blockSize, new BufferWriter.WriterInitListener()
			{
				@Override
				public void onWriterInit(final long lastFinishedBlockIndex, final Set<Long> unfinishedBlocksIds)
				{
					// Restores resume state: the writer's last finished index and the blocks below
					// it that were never finished.
					DownloadTask.this.lastBlockIndex = lastFinishedBlockIndex;
					if (unfinishedBlocksIds != null && !unfinishedBlocksIds.isEmpty())
					{
						for (Long blockIndex : unfinishedBlocksIds)
						{
							// Indexes at or above lastBlockIndex are skipped because nextBlock
							// creates those anyway; add returning false keeps a duplicate index
							// from being queued twice.
							if (blockIndex >= 0 && blockIndex < DownloadTask.this.lastBlockIndex)
							{
								boolean added = false;

								DownloadTask.this.activeLock.lock();
								try
								{
									added = DownloadTask.this.activeBlocks.add(blockIndex);
								}
								finally
								{
									DownloadTask.this.activeLock.unlock();
								}

								if (added)
								{
									DownloadTask.this.pendingBlocks.add(new Block(DownloadTask.this, blockIndex));
								}

							}
						}
					}
				}
			});

			if (startResult == null)
			{
				startResult = new Result();
				startResult.code = -1;
				startResult.message = "download start result null";
			}
			if (!startResult.isSuccess())
			{
				if (startResult.code != 23)
				{
					this.fail(startResult);
					return false;
				}
				// code 23: finish right away
				return this.complete();
			}

			final long bytes = this.getDownloadedBytes();
			final double percent = this.totalSize > 0 ? bytes * 100.0 / this.totalSize : 0;
			if (this.totalSize > 0)
			{
				logInfo("onDownloadStart, progress: %.1f percents...", percent);
			}

			this.status = 1;
			this.notifyStart(percent / 100f);

			if (this.speedThreshold > 0)
			{
				this.speedMonitor = new SpeedMonitor(bytes);
				this.speedMonitor.start();
			}
			return true;
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Allowed from pending (the code 23 path) or downloading; a flush that fails or returns null
	 * turns into fail, and status becomes 2 before listeners are told.
	 */
	boolean complete()
	{
		this.lock.lock();
		try
		{
			if (this.status == 0 || this.status == 1)
			{
				Result result = this.writer.flush();
				if (result == null)
				{
					result = new Result();
					result.code = -1;
					result.message = "writer success result null";
				}
				if (!result.isSuccess())
				{
					this.fail(result);
					return false;
				}
				this.status = 2;
				this.notifySuccess(result.data);

				logInfo("onDownloadSuccess, total write config interval is %d...", writeInterval);
				return true;
			}
			return false;
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Only the first call from pending or downloading wins and returns true; later calls, e.g.
	 * from both the monitor and a worker, return false. Listeners get the code and message from
	 * the writer's cleanup result, not the passed one, with -1 when it is null.
	 */
	boolean fail(final Result result)
	{
		this.lock.lock();
		try
		{
			if (this.status == 1 || this.status == 0)
			{
				this.status = 3;

				final long bytes = this.getDownloadedBytes();
				final double percent = this.totalSize > 0 ? bytes * 100.0 / this.totalSize : 0;
				final Result flushResult = this.writer.cleanup(result);
				this.lastProgressPercent = percent;
				this.lastProgressBytes = bytes;
				this.lastProgressTime = System.currentTimeMillis();
				this.notifyFail(percent / 100f, (flushResult != null ? flushResult.code : -1), (flushResult != null ? flushResult.message : null));

				logError("onDownloadFail, errCode = %d, percent = %.1f...", (flushResult != null ? flushResult.code : -1), percent);
				return true;
			}
			return false;
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * All notify methods post to the looper, call progressListener then listener, and pass percent
	 * as a fraction from 0 to 1.
	 */
	private void notifyStart(final double progressPercent)
	{
		new Handler(this.getLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (DownloadTask.this.progressListener != null)
				{
					DownloadTask.this.progressListener.onStart(DownloadTask.this, DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, progressPercent);
				}
				if (DownloadTask.this.listener != null)
				{
					DownloadTask.this.listener.onDownloadStart(DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, progressPercent);
				}
			}
		});
	}

	private void notifyProgress(final double progressPercent, final double speed)
	{
		new Handler(this.getLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (DownloadTask.this.progressListener != null)
				{
					DownloadTask.this.progressListener.onProgress(DownloadTask.this, DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, progressPercent, speed);
				}
				if (DownloadTask.this.listener != null)
				{
					DownloadTask.this.listener.onDownloadProgress(DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, progressPercent, speed);
				}
			}
		});
	}

	private void notifySuccess(final Bundle data)
	{
		new Handler(this.getLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (DownloadTask.this.progressListener != null)
				{
					DownloadTask.this.progressListener.onSuccess(DownloadTask.this, DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, data);
					// Clearing the listener after the terminal event keeps later events from
					// reaching it.
					DownloadTask.this.setProgressListener(null);
				}
				if (DownloadTask.this.listener != null)
				{
					DownloadTask.this.listener.onDownloadSuccess(DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, data);
					DownloadTask.this.setListener(null);
				}
			}
		});
	}

	private void notifyFail(final double progressPercent, final int errCode, final String errMsg)
	{
		new Handler(this.getLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (DownloadTask.this.progressListener != null)
				{
					DownloadTask.this.progressListener.onFail(DownloadTask.this, DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, progressPercent, errCode, errMsg);
					DownloadTask.this.setProgressListener(null);
				}
				if (DownloadTask.this.listener != null)
				{
					DownloadTask.this.listener.onDownloadFail(DownloadTask.this.url != null ? DownloadTask.this.url.toString() : null, DownloadTask.this.writer.getName(), DownloadTask.this.totalSize, progressPercent, errCode, errMsg);
					DownloadTask.this.setListener(null);
				}
			}
		});
	}

	public DownloadTask setListener(final Listener listener)
	{
		this.listener = listener;
		return this;
	}

	public DownloadTask setProgressListener(final ProgressCallback progressListener)
	{
		this.progressListener = progressListener;
		return this;
	}

	Listener getListener()
	{
		return this.listener;
	}

	ProgressCallback getProgressListener()
	{
		return this.progressListener;
	}

	public URL getUrl()
	{
		return this.url;
	}

	BufferWriter getWriter()
	{
		return this.writer;
	}

	private static void logInfo(final String format, final Object... args)
	{
		Logger.info("DownloadTask: " + String.format(format, args));
	}

	private static void logError(final String format, final Object... args)
	{
		Logger.error("DownloadTask: " + String.format(format, args));
	}

	/**
	 * Samples progress every 500 ms; delta bytes divided by 0.5 gives bytes per second, e.g.
	 * 250,000 bytes in one sample gives 500,000. Only the last ten samples are kept, so failure
	 * with code -2 needs about five seconds of low speed, and the loop ends once status leaves 1.
	 */
	private class SpeedMonitor extends Thread
	{
		private long lastBytes;
		private Queue<Double> speeds;

		private SpeedMonitor(final long bytes)
		{
			this.lastBytes = bytes;
			this.speeds = new LinkedBlockingQueue<>(10);
		}

		@Override
		public void run()
		{
			while (!this.isInterrupted() && DownloadTask.this.status == 1)
			{
				try
				{
					synchronized (this)
					{
						this.wait(500);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (DownloadTask.this.status != 1)
				{
					break;
				}

				final long currentBytes = DownloadTask.this.getCurrentBytes();
				final double averageSpeed = 1f * (currentBytes - this.lastBytes) / 0.5f;

				// Drops the oldest sample first because the queue is bounded at 10 and offer would
				// not add an eleventh.
				while (this.speeds.size() >= 10)
				{
					this.speeds.poll();
				}
				this.speeds.offer(averageSpeed);
				if (this.speeds.size() == 10)
				{
					boolean isSpeedLow = true;
					for (Double speed : this.speeds)
					{
						if (speed >= DownloadTask.this.speedThreshold)
						{
							isSpeedLow = false;
							break;
						}
					}
					if (isSpeedLow)
					{
						final Result result = new Result();
						result.code = -2;
						result.message = "download speed too low";
						DownloadTask.this.fail(result);
					}
				}
				this.lastBytes = currentBytes;
			}
		}
	}

	/**
	 * Code 0 means success; data is handed to the success callbacks.
	 */
	final static class Result
	{
		int code;
		String message;
		Bundle data;

		static Result ofSuccess()
		{
			final Result result = new Result();
			result.code = 0;
			return result;
		}

		boolean isSuccess()
		{
			return this.code == 0;
		}
	}

	static class Block
	{
		DownloadTask owner;
		long index;
		/**
		 * Rule kept in Block: markDownloading works only from idle and markFinished only from
		 * downloading, so a stale or repeated call returns false.
		 */
		int state = 0; // 0 idle, 1 downloading, 2 finished
		int retryCount;
		/**
		 * Volatile because SpeedMonitor reads it through getCurrentBytes on its own thread.
		 */
		volatile int downloadedBytes;

		Block(final DownloadTask owner, final long index)
		{
			this.owner = owner;
			this.index = index;
			this.retryCount = 0;
			this.downloadedBytes = 0;
		}

		boolean markDownloading()
		{
			if (this.state != 0)
			{
				return false;
			}
			this.state = 1;
			++this.retryCount;
			return true;
		}

		boolean markFinished(final boolean success)
		{
			if (this.state != 1)
			{
				return false;
			}
			this.state = success ? 2 : 0;
			return true;
		}

		/**
		 * Start of the inclusive byte range: block 2 with blockSize 1,048,576 starts at 2,097,152;
		 * an out-of-range index gives 0.
		 */
		long getStartOffset()
		{
			if (this.owner == null)
			{
				return 0;
			}
			if (this.index < 0 || this.index >= this.owner.blockCount)
			{
				return 0;
			}
			return this.owner.blockSize * this.index;
		}

		long getEndOffset()
		{
			if (this.owner == null)
			{
				return 0;
			}
			if (this.index < 0 || this.index >= this.owner.blockCount)
			{
				return 0;
			}
			// The last block ends at totalSize - 1: with totalSize 2,500,000 in 3 blocks, block 2
			// ends at 2,499,999 and block 1 at 2,097,151. The long index keeps the product from
			// overflowing int.
			return (this.index < this.owner.blockCount - 1) ? this.owner.blockSize * (this.index + 1) - 1 : this.owner.totalSize - 1;
		}
	}

	public interface Listener
	{
		void onDownloadFail(final String url, final String name, final long totalSize, final double progressPercent, final int errCode, final String errMsg);

		void onDownloadProgress(final String url, final String name, final long totalSize, final double progressPercent, final double speed);

		void onDownloadStart(final String url, final String name, final long totalSize, final double progressPercent);

		void onDownloadSuccess(final String url, final String name, final long totalSize, final Bundle data);
	}

	public interface ProgressCallback
	{
		void onFail(final DownloadTask task, final String url, final String name, final long totalSize, final double progressPercent, final int errCode, final String errMsg);

		void onProgress(final DownloadTask task, final String url, final String name, final long totalSize, final double progressPercent, final double speed);

		void onStart(final DownloadTask task, final String url, final String name, final long totalSize, final double progressPercent);

		void onSuccess(final DownloadTask task, final String url, final String name, final long totalSize, final Bundle data);
	}

	public interface QuerySizeListener
	{
		void onQueryFail(final int errCode, final String errMsg);

		void onQuerySuccess(final long totalSize);
	}

	/**
	 * copyFrom gives builder and task their own instances, and a null source is ignored.
	 */
	public static final class Options implements Serializable
	{
		private boolean enabled = false;

		public Options setEnabled(boolean enabled)
		{
			this.enabled = enabled;
			return this;
		}

		public boolean isEnabled()
		{
			return this.enabled;
		}

		public void copyFrom(Options opt)
		{
			if (opt != null)
			{
				this.enabled = opt.enabled;
			}
		}
	}

	public static final class Builder implements Serializable
	{
		private String tag;

		private URL url = null;

		private File file = null;
		private String name = null;
		private ProgressCallback progressListener;
		private Options options = new Options();
		private Looper looper;

		private Listener listener = null;

		public Builder()
		{
		}

		/**
		 * A malformed URL is only logged and leaves url unchanged (null by default), so start then
		 * fails with code 3.
		 */
		public Builder setUrl(final String url)
		{
			try
			{
				this.url = new URL(url);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * A null name leaves file unset, so build falls back to the in-memory writer.
		 */
		public Builder setFile(final String path, final String name)
		{
			if (name != null)
			{
				this.file = new File(path, name);
			}
			return this;
		}

		public Builder setName(final String name)
		{
			this.name = name;
			return this;
		}

		public Builder setListener(final Listener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder setOptions(final Options options)
		{
			if (options != null)
			{
				this.options.copyFrom(options);
			}
			return this;
		}

		/**
		 * Without a looper the task posts its callbacks to the main looper.
		 */
		public DownloadTask build()
		{
			final DownloadTask task = new DownloadTask();
			task.url = this.url;
			task.tag = this.tag;
			task.listener = this.listener;
			task.progressListener = this.progressListener;
			if (this.file != null)
			{
				task.writer = new RandomAccessFileWriter(this.file, this.name);
			}
			else
			{
				task.writer = new ByteOutputWriter(this.name);
			}
			if (this.looper != null)
			{
				task.looper = this.looper;
			}
			else
			{
				task.looper = Looper.getMainLooper();
			}
			task.options.copyFrom(this.options);
			return task;
		}
	}
}
