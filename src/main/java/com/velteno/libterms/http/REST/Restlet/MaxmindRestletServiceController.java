/*
 * Asks the MaxMind country web service, with an HTTP GET and basic authentication, for the
 * caller's country and turns the answer into a TermsConfig. A Jackson converter registered for
 * MaxMind's vendor media type maps the response body to MaxmindResult, and asTermsConfig derives
 * the config from its ISO code. The outcome goes back in a TermsConfigurationDownloadResult with a
 * recoverable flag that is cleared for 4xx status codes. TermsConfigurationDownloadControllerImpl
 * repeats the call, up to three attempts, while the config is null and that flag is still set.
 */
package com.velteno.libterms.http.REST.Restlet;

import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.http.TermsConfigurationDownloadResult;
import com.velteno.libterms.model.MaxmindResult;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;
import com.fasterxml.jackson.databind.DeserializationFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Rest service implementation using org.springframework.web.client.RestTemplate to connect to Maxmind
 *
 */
public class MaxmindRestletServiceController implements TermsConfigurationRESTService {
	/** The system property that points the look-up elsewhere, such as at this machine. */
	public static final String URL_SETTING = "velteno.maxmind.url";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TermsConfigurationDownloadResult downloadConfiguration() {
		MaxmindResult r = null;
		TermsConfig ret = null;
		// Starts true so any outcome not recognised as a 4xx client error leaves the download
		// controller free to try again.
		boolean isErrorRecoverable = true;
		try {
			HttpBasicAuthentication authHeader = new HttpBasicAuthentication("YOUR_MAXMIND_ACCOUNT_ID", "YOUR_MAXMIND_LICENSE_KEY");
	        HttpHeaders requestHeaders = new HttpHeaders();
	        requestHeaders.setAuthorization(authHeader);
	        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
	        RestTemplate restTemplate = new RestTemplate();
	        
	        //Maxmind is returning MIME type application/vnd.maxmind.com-country+json instead of application/json which RestTemplate requires
	        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
	        List<MediaType> mediaTypes = new ArrayList<MediaType>();
	        mediaTypes.add(new MediaType("application", "vnd.maxmind.com-country+json")); 
	        // Replaces the converter's supported types, so this converter reads only the vendor
	        // type; other types are left to the converters the RestTemplate already holds.
	        jsonConverter.setSupportedMediaTypes(mediaTypes);
	        // MaxmindResult maps only country, so other fields in the response must be skipped
	        // rather than fail deserialization.
	        jsonConverter.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	        restTemplate.getMessageConverters().add(jsonConverter);
	        // The headers travel in the HttpEntity, and the body is read as MaxmindResult.
	        ResponseEntity<MaxmindResult> response = restTemplate.exchange(System.getProperty(URL_SETTING, "https://geoip.maxmind.com/geoip/v2.1/country/me"), HttpMethod.GET, new HttpEntity<Object>(requestHeaders), MaxmindResult.class);
	        if ((response.getStatusCode().value() >= 200) && (response.getStatusCode().value() < 299)) {
	        	r = response.getBody();
	        	TermsLog.d("MaxmindRestletServiceController", "Got country: " + r.getCountry().getIso_code());
	            // asTermsConfig throws IllegalStateException when the ISO code is null; that falls
	            // into the generic catch below and is rethrown.
	            ret = r.asTermsConfig();
	        } else if ((response.getStatusCode().value() >= 400) && (response.getStatusCode().value() < 499)) {
	        	TermsLog.w("MaxmindRestletServiceController", "Unrecoverable error from MaxMind: " + response.getStatusCode().getReasonPhrase());
	            ret = null;
	            isErrorRecoverable = false;
	        } else {
	        	//Something else went wrong
	        	ret = null;
	        }
		} catch (HttpClientErrorException e) {
			// RestTemplate's default error handler throws this for 4xx responses, so client errors
			// normally arrive here rather than in the branch above; ret stays null.
			if ((e.getStatusCode().value() >= 400) && (e.getStatusCode().value() < 499)) {
	        	TermsLog.w("MaxmindRestletServiceController", "Unrecoverable error from MaxMind: " + e.getStatusCode().getReasonPhrase());
	            isErrorRecoverable = false;
	        }
		} catch (Exception e) {
			// Any other failure is logged and rethrown, including HttpServerErrorException for 5xx
			// and the IllegalStateException from asTermsConfig; downloadWithRetries catches it,
			// records its message and tries again.
			TermsLog.e("MaxmindRestletServiceController", "Failed to download terms: " + e);
			e.printStackTrace();
			throw e;
		}
		
		// ret is non-null only on the 2xx path with a country code.
		return new TermsConfigurationDownloadResult(ret, isErrorRecoverable);
	}

}
