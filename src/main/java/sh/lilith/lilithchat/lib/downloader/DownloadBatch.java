/*
 * Groups DownloadTask instances through TaskGroup and declares batch callbacks, where every event
 * carries the task's position (index) and the batch size (totalCount) alongside sizes, percent or
 * a failure code.
 */
package sh.lilith.lilithchat.lib.downloader;

public class DownloadBatch extends TaskGroup<DownloadTask>
{
	public interface Listener
	{
		void onDownloadFail(final int index, final int totalCount, final long downloadedSize, final int code, final String message);

		void onDownloadProgress(final int index, final int totalCount, final long downloadedSize, final long totalSize, final double percent, final String name, final String url);

		void onDownloadStart(final int index, final int totalCount, final long totalSize);

		void onDownloadSuccess(final int index, final int totalCount, final long totalSize);
	}
}
