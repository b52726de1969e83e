/*
 * Fetches the offer feed with a plain HttpURLConnection. The parameters go as request headers to
 * baseUrl + "/offers/offersfeed", the body is read as text, and Jackson maps it to an
 * OfferDataContainer. initialiseWithURL must come first. Otherwise baseUrl is null, the URL string
 * becomes "null/offers/offersfeed", and URL construction fails, which ends in an
 * IllegalStateException.
 */
package com.velteno.liboffers.http.REST.Raw;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.map.ObjectMapper;

public class OfferDataRESTServiceController implements OfferDataRESTService
{
	/**
	 * Used as given with the path appended, so a base ending in "/" yields a double slash before
	 * "offers".
	 */
	private String baseUrl;
	
	@Override
	public void initialiseWithURL(final String targetURL)
	{
		baseUrl = targetURL;
	}
	
	@Override
	public OfferDataContainer downloadOfferData(final String uname, final String userId, final String bundleId,
			final String countryCode, final String screenSize, final String sdk, final String storeType)
	{
		String urlWithParams = baseUrl + "/offers/offersfeed";
		String jsonResponse = null;
		// open the connection
		try
		{
			URL urlObj = new URL(urlWithParams);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
			// Any failure while sending or reading is caught here and not rethrown. jsonResponse
			// then stays null and the method returns null. The outer catch only sees failures from
			// building the URL, opening the connection or disconnecting.
			try
			{
				// add any additional form data to the request header
				urlConnection.setRequestProperty("x-crystal-uname", uname);
				urlConnection.setRequestProperty("x-crystal-userid", userId);
				urlConnection.setRequestProperty("x-crystal-bundleid", bundleId);
				// Only the country code is optional; the other headers are set whatever their
				// values.
				if (countryCode != null)
				{
					urlConnection.setRequestProperty("x-crystal-countrycode", countryCode);
				}
				urlConnection.setRequestProperty("x-crystal-screensize", screenSize);
				urlConnection.setRequestProperty("x-crystal-sdk", sdk);
				urlConnection.setRequestProperty("x-crystal-storetype", storeType);
				// Perform the HTTP REST request
				Log.d("OfferDataRESTServiceController", "Requesting offer data");
				// getInputStream sends the request and waits for the response; an error status
				// surfaces as an IOException caught below.
				InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
				jsonResponse = readStream(responseStream);
				Log.d("OfferDataRESTServiceController", jsonResponse);
			}
			catch (Throwable t)
			{
				Log.e("OfferDataRESTServiceController", "Error with accessing " + urlWithParams);
				t.printStackTrace();
			}
			finally
			{
				// Runs after reading has finished, whether or not the request succeeded.
				urlConnection.disconnect();
			}
		}
		catch (Throwable t)
		{
			Log.e("OfferDataRESTServiceController", "Failed to download offer data");
			t.printStackTrace();
			throw new IllegalStateException("Failed to download offer data");
		}
		// Translate the JSON response into a OfferDataContainer object
		OfferDataContainer offerDataContainer = null;
		// Null here means the request failed, and the caller receives null. Unparseable JSON
		// instead throws IllegalStateException.
		if (jsonResponse != null)
		{
			// Convert the JSON formatted response and store in a OfferDataContainer object
			try
			{
		        ObjectMapper mapper = new ObjectMapper();
				offerDataContainer = mapper.readValue(jsonResponse, OfferDataContainer.class);
			}
			catch (Throwable t)
			{
				Log.e("OfferDataRESTServiceController", "Failed to convert response JSON data");
				throw new IllegalStateException("Failed to convert response JSON data");
			}
		}
		// Return the OfferDataContainer object
		return offerDataContainer;
	}
	
	/**
	 * Joins lines without separators, so line breaks are dropped. JSON tolerates this because
	 * newlines outside strings are only whitespace. Bytes are decoded with the platform default
	 * charset.
	 */
	private String readStream(InputStream is) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Reads through a 1000-character buffer.
		BufferedReader r = new BufferedReader(new InputStreamReader(is), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine())
		{
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}
}
