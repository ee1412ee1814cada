package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one download per queued intent on the IntentService worker thread. A cancel arrives through
 * onStartCommand on the main thread, so the flags shared between the two threads are volatile.
 */
public class FileDownloader extends IntentService {
	private volatile boolean cancelled;
	/**
	 * The HTTP URL from which we are downloading a file.
	 */
	private volatile String fromUri;

	/**
	 * Pass this with startService and it will cancel any current download and stop
	 * itself. FROM_URI is optional; if not specified, all downloads will be canceled.
	 */
	public static final String ACTION_CANCEL =
		"com.ralronex.narodnamuzika.FileDownloader.action.CANCEL";

	/**
	 * Broadcast sent with periodic progress updates.
	 * 
	 * FROM_URI will specify the URI being downloaded.
	 * PROGRESS_BYTES will specify how many bytes have been downloaded so far.
	 * TOTAL_BYTES will specify the total number of bytes.
	 */
	public static final String BROADCAST_PROGRESS =
		"com.ralronex.narodnamuzika.FileDownloader.broadcast.PROGRESS";

	/**
	 * Broadcast sent on successful completion of a download.
	 * 
	 * FROM_URI will specify the URI that was downloaded.
	 * TO_PATH will specify the path to where the file was saved locally.
	 * AUTOPLAY is also provided.
	 */
	public static final String BROADCAST_DOWNLOADED =
		"com.ralronex.narodnamuzika.FileDownloader.broadcast.DOWNLOADED";

	/**
	 * Broadcast sent when an error occurs.
	 * 
	 * FROM_URI will specify the URI being downloaded.
	 * ERROR_MESSAGE will specify the error message.
	 */
	public static final String BROADCAST_ERROR =
		"com.ralronex.narodnamuzika.FileDownloader.broadcast.ERROR";

	/**
	 * Broadcast sent when we are starting downloading.
	 * 
	 * FROM_URI will specify the URI being downloaded.
	 * TO_PATH will specify the path to where the file will be saved locally.
	 */
	public static final String BROADCAST_DOWNLOADING =
		"com.ralronex.narodnamuzika.FileDownloader.broadcast.DOWNLOADING";

	/**
	 * Broadcast sent if download is cancelled via a startService Intent with ACTION_CANCEL.
	 * 
	 * FROM_URI will specify the original URI we had been downloading that was cancelled.
	 */
	public static final String BROADCAST_CANCELLED =
		"com.ralronex.narodnamuzika.FileDownloader.broadcast.CANCELLED";

	/**
	 * Intent extra key that specifies the HTTP URL of the file to download.
	 */
	public static final String EXTRA_FROM_URI =
		"com.ralronex.narodnamuzika.extra.FROM_URI";

	/**
	 * Intent extra key that specifies the absolute path to where the file
	 * should be saved. If TO_PATH represents a directory, then the filename
	 * will be extracted and used.
	 */
	public static final String EXTRA_TO_PATH =
		"com.ralronex.narodnamuzika.extra.TO_PATH";

	/**
	 * Intent extra key that specifies MIME types that will cause download to
	 * be skipped (e.g. "text/html" would indicate an error, we don't want
	 * to save that to a file).
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.ralronex.narodnamuzika.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Contains the "accept" value to be set as the HTTP "Accept" header.
	 */
	public static final String EXTRA_ACCEPT_HEADER =
		"com.ralronex.narodnamuzika.extra.ACCEPT_HEADER";

	/**
	 * Contains a boolean specifying whether to overwrite an existing file if
	 * one already exists.
	 */
	public static final String EXTRA_OVERWRITE =
		"com.ralronex.narodnamuzika.extra.OVERWRITE";

	/**
	 * Contains a boolean specifying whether the file should be auto-played.
	 */
	public static final String EXTRA_AUTOPLAY =
		"com.ralronex.narodnamuzika.extra.AUTOPLAY";

	/**
	 * Extra to broadcasts that contains the number of bytes downloaded so far.
	 */
	public static final String EXTRA_PROGRESS_BYTES =
		"com.ralronex.narodnamuzika.extra.PROGRESS_BYTES";

	/**
	 * Extra to broadcasts that contains the total number of bytes being downloaded.
	 */
	public static final String EXTRA_TOTAL_BYTES =
		"com.ralronex.narodnamuzika.extra.TOTAL_BYTES";

	/**
	 * Extra to broadcasts that contains a human-readable error message.
	 */
	public static final String EXTRA_ERROR_MESSAGE =
		"com.ralronex.narodnamuzika.extra.ERROR_MESSAGE";

	/**
	 * Downloads from the given URL to the given destination.
	 * 
	 * @param srcUrl
	 *            the URL to download
	 * @param acceptHeader
	 *            the MIME types to accept ("Accept" HTTP header). If null, will allow
	 *            everything.
	 * @param destFileOrFolder
	 *            the absolute path (including the filename) where downloaded file should
	 *            be saved. If <tt>destFileOrFolder</tt> represents a directory, then the
	 *            filename will be extracted and used.
	 * @param unacceptableMimeTypes
	 *            MIME types that will cause download to be skipped (e.g.
	 *            "text/html" would indicate an error, we don't want to save that
	 *            to a file).
	 * @param overwrite
	 *            whether to overwrite any existing file if one exists. If this is false
	 *            and the destination file exists, then the download will be skipped.
	 * @return a {@link File} that represents the destination file, or null on error
	 */
	private File downloadFile(String srcUrl, String destFileOrFolder,
			String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite)
	{
		if (srcUrl == null || destFileOrFolder == null) return null;
		File dest = new File(destFileOrFolder);
		if (dest.isDirectory()) {
			String filename = URLUtil.guessFileName(srcUrl, null, null);
			if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			dest = new File(dest, filename);
		}
		// An existing file is returned as if it had been downloaded, so DOWNLOADED is broadcast
		// and no DOWNLOADING is sent.
		if (!overwrite && dest.exists()) return dest;

		// set WiFi lock so we can download large files reliably over Wifi
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL,
			"Andromo-FileDownloader");

		try {
			if (lock != null) {
				// Not reference counted, so the single release in the finally block fully releases
				// the lock.
				lock.setReferenceCounted(false);
				// Some devices reject acquire. The download then goes ahead without the lock.
				try { lock.acquire(); }
				catch (UnsupportedOperationException e) { e.printStackTrace(); }
			}

			String pathStr = dest.getAbsolutePath();
			broadcastStarting(srcUrl, pathStr);
			// now, let's go out and download the file itself
			progressListener = new ProgressListener(srcUrl);

			HttpURLConnection conn = null;
			try {
				if (srcUrl == null) throw new IllegalArgumentException("spec cannot be null");
				conn = HttpFetcher.openConnection(srcUrl, acceptHeader,
					null, 30000, 60000);
				// A null connection skips the transfer, yet dest is still returned as success.
				if (conn != null) {
					if (unacceptableMimeTypes != null && HttpFetcher.isUnacceptableContentType(conn,
						unacceptableMimeTypes)) { throw new FileNotFoundException("Unacceptable content-type."); }
					HttpFetcher.downloadToFile(conn, dest, progressListener);
				}

			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(srcUrl, e.getMessage());
				return null;
			}

			return dest;

		} finally {
			// isHeld guards against releasing a lock whose acquire failed.
			if (lock != null && lock.isHeld()) lock.release();
		}
	}

	/**
	 * Broadcasts that the download of the given file is starting.
	 * 
	 * @param fromUri
	 *            the URI being downloaded
	 * @param toPath
	 *            the path the file will be saved to
	 */
	private void broadcastStarting(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error for the file specified by the given URI.
	 * 
	 * @param fromUri
	 *            the URI that was downloading and is now in error.
	 * @param message
	 *            a human-readable error message
	 */
	private void broadcastError(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts a message indicating that the given download has been canceled.
	 * 
	 * @param fromUri
	 *            the URI that was just downloading and now is cancelled
	 */
	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_CANCELLED);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		// Flags the running listener too, so the transfer loop stops at its next progress callback
		// instead of running after the service is destroyed.
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// cancelling is handled in onStartCommand
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The error broadcast can carry a null FROM_URI.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// Cancellation is checked before the result, so a download that finished just as it was
		// cancelled is still reported as cancelled.
		if (cancelled) {
			broadcastCancelled(fromUri);
		} else if (dest != null) {
			boolean autoPlay = intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, dest.getAbsolutePath());
			broadcastIntent.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoPlay);
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String srcUrl = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing FROM_URI cancels whatever is running. An empty string cancels nothing,
				// and any other value cancels only if it matches the current download.
				if (srcUrl == null || srcUrl.length() > 0 && srcUrl.equals(fromUri)) {
					// cancel!
					this.cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					// The cancel broadcast goes out here and again from onHandleIntent once
					// downloadFile returns with cancelled set, so receivers may see it twice for
					// one download.
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		// Cancel intents are still passed to the superclass, so they get queued; onHandleIntent
		// skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Listens for download progress and broadcasts updates.
	 */
	private final class ProgressListener implements HttpFetcher.ProgressCallback {
		private String fromUri;
		/** total bytes accumulated via onBytesRead */
		private long totalBytes;
		boolean cancelled;

		ProgressListener(String fromUri) {
			super();
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long bytesPosted) {
			if (!cancelled) {
				// The second value is the running sum of onBytesRead deltas, not a file size. For
				// example, after reads of 4096 and 2048 bytes it is 6144.
				FileDownloader.this.broadcastProgress(this.fromUri, bytesPosted, this.totalBytes);
			}
			// Returning true tells the fetcher to stop. The flag is set from another thread
			// through onStartCommand or onDestroy.
			return cancelled;
		}

		@Override
		public final void onBytesRead(long bytesReadDelta) {
			this.totalBytes += bytesReadDelta;
		}
	}

	/**
	 * Broadcast progress.
	 * 
	 * @param fromUri
	 *            the URI being downloaded
	 * @param progressBytes
	 *            how many bytes have been downloaded so far
	 * @param totalBytes
	 *            the total number of bytes in the file being acted upon
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

	/**
	 * Replaced for each download, so it refers only to the most recent one.
	 */
	ProgressListener progressListener;
}
