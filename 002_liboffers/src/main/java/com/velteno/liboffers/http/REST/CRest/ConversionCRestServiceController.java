/*
 * Adapts the conversion REST interface to a CRest proxy. initialiseWithURL builds the client and
 * the ConversionCrestService proxy against one endpoint, with JSON deserialization bound to
 * "text/plain" responses. startEvent and storeEvent forward to that proxy, log the identifiers
 * when a CRestException occurs, and rethrow it. They must follow initialiseWithURL, since
 * conversionService is null until then.
 */
package com.velteno.liboffers.http.REST.CRest;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.codegist.crest.CRest;
import org.codegist.crest.CRestBuilder;
import org.codegist.crest.CRestException;
import org.codegist.crest.config.MethodConfig;
import org.codegist.crest.io.http.HttpClientHttpChannelFactory;

public class ConversionCRestServiceController implements ConversionRESTService
{
	private CRest crestClient;
	private ConversionCrestService conversionService;
	
	@Override
	public void initialiseWithURL(String targetURL)
	{
		// Only the first call builds the client; later calls with a different URL change nothing,
		// so the first endpoint stays in use.
		if (crestClient == null)
		{
			// Initialise Conversion service Crest client
			crestClient = new CRestBuilder()
			.setHttpChannelFactory(HttpClientHttpChannelFactory.class)
			.property(MethodConfig.METHOD_CONFIG_DEFAULT_ENDPOINT, targetURL)
			.bindJsonDeserializerWith(
					"text/plain"
					)
			.build();
			// build the service
			conversionService = crestClient.build(ConversionCrestService.class);
		}
	}

	/**
	 * On failure the tracking and bundle ids are logged and the same exception is rethrown, so the
	 * caller still has to handle it.
	 */
	@Override
	public ConversionResponse startEvent(String trackingId, String targetBundleId)
	{
		ConversionResponse conversionResponse = null;
		try
		{
			conversionResponse = conversionService.startEvent(trackingId, targetBundleId);
		}
		catch (CRestException e)
		{
			OffersLog.e("ConversionCRestServiceController", "Failed to start event [" + trackingId + "][" + targetBundleId + "]");
			throw e;
		}
		return conversionResponse;
	}
	
	/**
	 * Returns the service's response as a raw string.
	 */
	@Override
	public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId)
	{
		String result = null;
		try
		{
			result = conversionService.storeEvent(trackingId, sourceBundleId, targetBundleId);
		}
		catch (CRestException e)
		{
			OffersLog.e("ConversionCRestServiceController", "Failed to store event [" + trackingId + "][" + sourceBundleId + "][" + targetBundleId + "]");
			throw e;
		}
		return result;
	}
}
