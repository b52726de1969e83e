/*
 * Adapts the offer-data REST interface to a CRest proxy. initialiseWithURL builds a client for the
 * given endpoint and an OfferDataCrestService proxy from it. downloadOfferData forwards its seven
 * parameters to that proxy unchanged.
 */
package com.velteno.liboffers.http.REST.CRest;

import android.util.Log;

import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;

import org.codegist.crest.CRest;
import org.codegist.crest.CRestBuilder;
import org.codegist.crest.CRestException;
import org.codegist.crest.config.MethodConfig;
import org.codegist.crest.io.http.HttpClientHttpChannelFactory;

public class OfferDataCRestServiceController implements OfferDataRESTService {

	private CRest crestClient;
	private OfferDataCrestService offerDataService;

	/**
	 * Rebuilds the client on every call. Build failures are logged and swallowed, which leaves
	 * offerDataService unchanged; it stays null if the first call fails.
	 */
	@Override
	public void initialiseWithURL(String targetURL) {
		// Initialise OfferData service Crest client
		try
		{
			crestClient = new CRestBuilder().setHttpChannelFactory(
					HttpClientHttpChannelFactory.class)
					.property(MethodConfig.METHOD_CONFIG_DEFAULT_ENDPOINT,
							targetURL).build();
			// build the service
			try
			{
				offerDataService = (OfferDataCrestService) crestClient.build(OfferDataCrestService.class);
			}
			catch (Throwable t)
			{
				OffersLog.e("Offers", "Failed to create CRest service");
				t.printStackTrace();
			}
		}
		catch (Throwable t)
		{
			OffersLog.e("Offers", "Failed to create CRest object");
			t.printStackTrace();
		}
	}

	/**
	 * A CRestException is logged and rethrown; other exceptions propagate without logging.
	 */
	@Override
	public OfferDataContainer downloadOfferData(String uname, String userId,
			String bundleId, String countryCode, String screenSize, String sdk, String storeType) {
		OfferDataContainer offerData = null;
		try {
			offerData = offerDataService.getOfferData(uname, userId, bundleId, countryCode,
					screenSize, sdk, storeType);
		} catch (CRestException e) {
			Log.e("OfferDataCRestServiceController", "Failed to download terms config");
			throw e;
		}
		return offerData;
	}
}
