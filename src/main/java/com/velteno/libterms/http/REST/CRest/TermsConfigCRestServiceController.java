/*
 * Wraps a CRest-generated HTTP client that fetches a TermsConfig from a configurable base URL.
 * initialiseWithURL must run first, because it builds the CRest instance with the given URL as the
 * default endpoint and creates the proxy that downloadConfig calls.
 */
package com.velteno.libterms.http.REST.CRest;

import android.util.Log;

import com.velteno.libterms.http.REST.TermsConfigRESTService;
import com.velteno.libterms.model.TermsConfig;

import org.codegist.crest.CRest;
import org.codegist.crest.CRestBuilder;
import org.codegist.crest.CRestException;
import org.codegist.crest.config.MethodConfig;
import org.codegist.crest.io.http.HttpClientHttpChannelFactory;

public class TermsConfigCRestServiceController implements TermsConfigRESTService {
	private CRest crest;
	private TermsConfigCrestService crestService;
	
	@Override
	public void initialiseWithURL(String targetURL) {
		crest = new CRestBuilder()
		        .setHttpChannelFactory(HttpClientHttpChannelFactory.class)
		        .property(MethodConfig.METHOD_CONFIG_DEFAULT_ENDPOINT, targetURL)
		        .build();
		      
		// The generated proxy turns each interface call into an HTTP request against targetURL.
		crestService = crest.build(TermsConfigCrestService.class);
	}
	
	@Override
	public TermsConfig downloadConfig(String countryCode, Integer currentVersion, String sdkVersion, String appId,
			String platform, Boolean preCOPPA, Integer ageWhenAccepted, String complianceLevelString, String acceptLanguage) {
		
		TermsConfig config = null;
		try {
			// A null preCOPPA throws NullPointerException here, because the interface takes a
			// primitive boolean and unboxing null fails.
			config = crestService.getTermsConfig(countryCode, currentVersion, sdkVersion, appId, platform, preCOPPA, ageWhenAccepted, complianceLevelString, acceptLanguage);
		} catch (CRestException e) {
			Log.e("TermsConfigCRestServiceController", "Failed to download terms config");
			// The exception is rethrown after logging, so the caller handles the failure.
			throw e;
		}
				
		return config;
	}

}
