package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;

/**
 * Downloads offer image data in the background
 */
@EBean
public class OfferImageDataClientImpl implements OfferImageDataClient {

	/**
	 * The root context, used to post results on the main looper
	 */
	@RootContext
	Context context;

	/**
	 * Download the offer image data in the background
	 * @param offer containing the image name (url)
	 * @param resultHandler the code to run when the download is complete
	 */
	@Override
	@Background
	public void downloadImageDataForOffer(final Offer offer,
			final OfferImageDataClientResultHandler resultHandler) {
		// One attempt plus at most one retry. Any Throwable counts as failure, including
		// InvalidParameterException for a null offer or missing URL, so a bad offer is tried
		// twice.
		boolean success = false;
		try {
			success = downloadImage(offer);
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error downloading image data for offer - " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (!success)
		{
			// Retry
			try
			{
				success = downloadImage(offer);
			}
			catch (final Throwable e)
			{
				OffersLog.e("Offers", "Error downloading image data for offer on retry - " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		// send the result back to the calling object
		try
		{
			OffersLog.d("Offers", "Informing handler of image download finished");
			final boolean finalSuccess = success;
			// The result is always posted to the main looper, whether or not the download
			// succeeded, so resultHandler runs on the UI thread.
			new Handler(context.getMainLooper()).post(new Runnable() {
				public void run() {
					resultHandler.downloadFinished(finalSuccess, offer);
				}
			});
		}
		catch (Throwable e)
		{
			OffersLog.e("Offers", "Error occurred whilst calling downloadFinished - " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Download the image data for a given offer
	 * @param offer the offer to get image data for
	 * @return true if the image data was read and stored in the offer
	 * @throws IOException if the connection cannot be opened
	 */
	private boolean downloadImage(final Offer offer) throws IOException
	{
		// Returns false only when reading fails; parameter errors and connection-opening errors
		// are thrown instead.
		boolean success = true;
		// check parameters
		if (offer == null) {
			throw new InvalidParameterException("Null offer");
		}
		if (offer.getImage() == null || offer.getImage().isEmpty()) {
			throw new InvalidParameterException("No image name (url) supplied");
		}
		// define the remote image and open a connection
		URL url = null;
		try {
			url = new URL(offer.getImage());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new InvalidParameterException("Invalid URL in offer data " + offer.getImageName());
		}
		URLConnection conn = url.openConnection();
		// the declared length, if any, limits how much is read but does not size the buffer up front
		final int contentLength = conn.getContentLength();
		byte[] buffer = null;
		// read the image data from the connection into the buffer
		DataInputStream input = null;
		try {
			input = new DataInputStream(conn.getInputStream());
			buffer = readImageData(input, contentLength);
		} catch (IOException e) {
			success = false;
			OffersLog.e("Offers", "Error reading stream");
		} finally {
			if (input != null) {
				// Close errors are ignored so they cannot turn a completed read into a failure.
				try{ input.close(); }catch(Throwable t){}
			}
		}
		// On failure the offer's existing bitmap data is left unchanged.
		if (success) {
			offer.setBitmapData(buffer);
		}
		return success;
	}

	/**
	 * Read the image data from a stream, growing the buffer as data arrives
	 * @param input the stream to read from
	 * @param contentLength the declared length, or a negative value if unknown
	 * @return the bytes read
	 * @throws IOException if the stream ends before the declared length is reached
	 */
	private byte[] readImageData(final DataInputStream input, final int contentLength) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] chunk = new byte[4096];
		// With an unknown (negative) length, reads to end of stream; otherwise stops at the
		// declared length even if more data follows. Example: a length of 10000 reads chunks of
		// 4096, 4096 and 1808.
		while (contentLength < 0 || out.size() < contentLength) {
			final int toRead = contentLength < 0 ? chunk.length : Math.min(chunk.length, contentLength - out.size());
			final int n = input.read(chunk, 0, toRead);
			if (n == -1) {
				break;
			}
			out.write(chunk, 0, n);
		}
		// A stream that ends short of the declared length, e.g. 6000 of 10000 bytes, throws
		// EOFException, which downloadImage reports as a failed read.
		if (contentLength >= 0 && out.size() < contentLength) {
			throw new EOFException();
		}
		return out.toByteArray();
	}
}
