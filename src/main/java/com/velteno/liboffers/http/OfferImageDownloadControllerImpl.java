/*
 * Downloads offer images through a bounded work queue and reports each outcome to a weakly held
 * result handler on the main thread. queueImageDataToDownloadForOffer validates and enqueues an
 * item, then processDownloadQueue starts waiting items at the queue head until
 * maxConcurrentDownloads entries have been counted. Each download runs in
 * downloadImageDataForOffer with up to two attempts. Afterwards the item is removed and the queue
 * is scanned again, so finishing one download starts the next. The cache lifetime comes from the
 * Cache-Control header, or 24 hours by default.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.http.utils.HTTPUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class OfferImageDownloadControllerImpl implements OfferImageDownloadController {

	/**
	 * Offer image cached data lives for 24 hours.
	 */
	public static final Long DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.HOURS.toMillis(24);

	@RootContext
	Context context;

	/**
	 * Holds both waiting and running items; an entry leaves only when its download finishes, and
	 * its processing flag tells the two apart.
	 */
	private final Queue<ImageDownloadResourceDetails> imageQueue = new ConcurrentLinkedQueue<ImageDownloadResourceDetails>();
	private WeakReference<OfferImageDataClientResultHandler> resultHandler = new WeakReference<OfferImageDataClientResultHandler>(
			null);
	/**
	 * Stays 1 until setMaxConcurrentDownloads is called.
	 */
	private int maxConcurrentDownloads = 1;

	/**
	 * Walks from the queue head and counts every entry it sees, whether started now or already
	 * running, stopping at maxConcurrentDownloads; with a limit of 3 and two downloads running,
	 * only the third entry is started. compareAndSet ensures an entry is started only once even
	 * when scans overlap from several threads.
	 */
	private void processDownloadQueue() {
		OffersLog.d("Offers", "Checking for any more images to download...");

		try {
			Iterator<ImageDownloadResourceDetails> queueIter = imageQueue.iterator();

			int concurrentDownloads = 0;

			while (queueIter.hasNext() && concurrentDownloads < maxConcurrentDownloads) {
				ImageDownloadResourceDetails imageDetails = queueIter.next();

				if (imageDetails.getProcessing().compareAndSet(false, true)) {
					downloadImageDataForOffer(imageDetails);

					concurrentDownloads++;
				} else {
					concurrentDownloads++;
				}
			}

		} catch (Throwable t) {
			OffersLog.e("Offers", "Exception occurred when trying to determine any other images to download: " + t);
		}
	}

	/**
	 * Posts the failure to the main looper, so the handler runs on the main thread whatever thread
	 * the download used; if the handler has been collected, the result is dropped.
	 */
	private void notifyImageDownloadFailed(final ImageDownloadResourceDetails details) {
		try {
			OffersLog.d("Offers", "Image download complete [URL " + details.getImageUrl() + "]");

			OfferImageDataClientResultHandler handler = resultHandler.get();
			if (handler != null) {
				OffersLog.d("Offers", "Informing handler of image download finished");

				final OfferImageDataClientResultHandler finalHandler = handler;

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						finalHandler.imageDownloadFailed(details.getOfferId(), details.getImageUrl(), details.getImageName());
					}
				};

				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(runnable);

			} else {
				OffersLog.d("Offers", "Handler not available after image download completion");
			}
		} catch (Throwable t) {
			OffersLog.e("Offers", "Error occurred whilst calling imageDownloaded: " + t);
		}
	}

	/**
	 * Uses the same main-thread delivery as the failure path, passing on the bytes and the cache
	 * lifetime taken from the response headers.
	 */
	private void notifyImageDownloadSucceeded(final ImageDownloadResourceDetails details, final CachedImage cachedImage) {
		try {
			OffersLog.d("Offers", "Image download complete [URL " + details.getImageUrl() + "]");

			OfferImageDataClientResultHandler handler = resultHandler.get();
			if (handler != null) {
				OffersLog.d("Offers", "Informing handler of image download finished");

				final OfferImageDataClientResultHandler finalHandler = handler;

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						finalHandler.imageDownloaded(details.getOfferId(), cachedImage.data, details.getImageUrl(), details.getImageName(),
								cachedImage.expirationTime);
					}
				};

				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(runnable);

			} else {
				OffersLog.d("Offers", "Handler not available after image download completion");
			}
		} catch (Throwable t) {
			OffersLog.e("Offers", "Error occurred whilst calling imageDownloaded: " + t);
		}
	}

	/**
	 * Makes at most two attempts: after the first, the counter is 2 and a missing result loops
	 * once more; after the second, it is 3 and the loop ends. If both attempts fail, it returns
	 * null or an image without data.
	 */
	private CachedImage downloadImageWithRetries(String imageUrl) {
		if (imageUrl == null || imageUrl.isEmpty()) {
			throw new IllegalArgumentException("No image name (url) supplied");
		}

		CachedImage cachedImage = null;
		int numRetries = 1;

		do {
			try {
				cachedImage = downloadImage(imageUrl);
			} catch (Throwable t) {
				OffersLog.e("Offers", "Error downloading image data (attempt " + (numRetries + 1) + ") from: " + imageUrl + " " + t);
			}

			numRetries = numRetries + 1;
		} while (numRetries < 3
				&& (cachedImage == null || cachedImage.data == null));

		return cachedImage;
	}

	/**
	 * Connection errors propagate to the retry loop, while read errors are logged and give null,
	 * which the retry loop also treats as a failure.
	 */
	private CachedImage downloadImage(String imageUrl) throws IOException {
		CachedImage cachedImage = null;

		URL url;
		try {
			url = new URL(imageUrl);
		} catch (MalformedURLException mue) {
			throw new IllegalArgumentException("Invalid URL in offer data: " + imageUrl, mue);
		}

		URLConnection urlConnection = url.openConnection();
		int contentLength = urlConnection.getContentLength();
		Long msToCache = getCacheExpiryMillis(urlConnection);

		DataInputStream inStream = null;
		try {
			inStream = new DataInputStream(urlConnection.getInputStream());
			byte[] data = readImageData(inStream, contentLength);

			cachedImage = new CachedImage(data, msToCache);
		} catch (IOException e) {
			OffersLog.e("Offers", "Error reading stream: " + e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Throwable t) {
					OffersLog.e("Offers", "Failed to close data input stream: " + t);
				}
			}
		}

		return cachedImage;
	}

	/**
	 * With a known length, it reads exactly that many bytes and throws EOFException if the stream
	 * ends early; with length -1, it reads to the end of the stream. For 10000 bytes, the first
	 * read takes 8192 and the second 1808, and a length of 0 yields an empty array.
	 */
	private static byte[] readImageData(InputStream in, int contentLength) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength > 0 ? Math.min(contentLength, 8192) : 8192);
		byte[] buffer = new byte[8192];
		long total = 0;
		while (contentLength < 0 || total < contentLength) {
			int toRead = contentLength < 0 ? buffer.length : (int) Math.min(buffer.length, contentLength - total);
			int n = in.read(buffer, 0, toRead);
			if (n < 0) {
				if (contentLength >= 0) {
					throw new EOFException();
				}
				break;
			}
			out.write(buffer, 0, n);
			total += n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads the cache expiry time from the Cache-Control HTTP header, falling back to the default
	 * cache expiry time if that fails.
	 */
	Long getCacheExpiryMillis(URLConnection urlConnection) {
		Long msToCache;
		try {
			msToCache = HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader(urlConnection.getHeaderField("Cache-Control"), DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS);
		} catch (Throwable t) {
			OffersLog.w("Offers", "Failed to obtain cache expiry time from cache-control header: " + t);
			msToCache = DEFAULT_OFFER_IMAGE_CACHE_EXPIRATION_TIME_MILLIS;
		}

		return msToCache;
	}

	/**
	 * Reports exactly one outcome per item. The finally removes the item from the queue and
	 * rescans it, so the next waiting item starts even after an exception. An empty byte array
	 * counts as success, since only null data is treated as a failure.
	 */
	@Background
	public void downloadImageDataForOffer(ImageDownloadResourceDetails imageToDownload) {
		if (imageToDownload == null) {
			throw new IllegalArgumentException("Null ImageDownloadResourceDetails");
		}

		try {
			OffersLog.d("Offers", "Downloading image data for offer with id " + imageToDownload.getOfferId()
					+ " from: " + imageToDownload.getImageUrl());

			CachedImage cachedImage = downloadImageWithRetries(imageToDownload.getImageUrl());

			if (cachedImage != null && cachedImage.data != null) {

				notifyImageDownloadSucceeded(imageToDownload, cachedImage);

			} else {
				notifyImageDownloadFailed(imageToDownload);
			}

		} catch (Throwable t) {
			OffersLog.d("Offers", "Exception thrown when trying to download images" + t);
			notifyImageDownloadFailed(imageToDownload);
		} finally {
			imageQueue.remove(imageToDownload);

			processDownloadQueue();
		}
	}

	@Override
	public void queueImageDataToDownloadForOffer(ImageDownloadResourceDetails imageToDownload) {
		// Every field later used for the download and for the cache key is checked here, so queued
		// items always have an offer id, a URL and a name.
		if (imageToDownload == null) {
			throw new IllegalArgumentException("Invalid image download object");
		} else if (imageToDownload.getOfferId() == null) {
			throw new IllegalArgumentException("Invalid offer id for image download object");
		} else if (imageToDownload.getImageUrl() == null || imageToDownload.getImageUrl().isEmpty()) {
			throw new IllegalArgumentException("Invalid image url for image download object");
		} else if (imageToDownload.getImageName() == null || imageToDownload.getImageName().isEmpty()) {
			throw new IllegalArgumentException("Invalid image name for image download object");
		}

		OffersLog.d("Offers", "Queueing image download for offer: " + imageToDownload.getOfferId());
		OffersLog.d("Offers", "Image url: " + imageToDownload.getImageUrl());

		// Adding before the scan lets the new item start right away if fewer than
		// maxConcurrentDownloads entries sit ahead of it.
		imageQueue.add(imageToDownload);

		processDownloadQueue();
	}

	@Override
	public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
		// Takes effect at the next queue scan; downloads already running are not affected.
		this.maxConcurrentDownloads = maxConcurrentDownloads;
	}

	@Override
	public void setResultHandler(OfferImageDataClientResultHandler resultHandler) {
		// Held weakly, so results are dropped once the handler has been garbage collected.
		this.resultHandler = new WeakReference<OfferImageDataClientResultHandler>(resultHandler);
	}

	/**
	 * Pairs the downloaded bytes with the cache lifetime in milliseconds, which is a duration
	 * rather than an absolute time.
	 */
	private final class CachedImage {
		private final Long expirationTime;
		private final byte[] data;

		public CachedImage(byte[] data, Long expirationTime) {
			this.expirationTime = expirationTime;
			this.data = data;
		}
	}

}
