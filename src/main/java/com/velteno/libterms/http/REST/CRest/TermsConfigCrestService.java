/*
 * Declares the single remote call from which CRest generates the client proxy. Eight argument
 * values fill the path template, the language goes in an accept-language header, and the response
 * is mapped to TermsConfig.
 */
package com.velteno.libterms.http.REST.CRest;

import com.velteno.libterms.model.TermsConfig;

import org.codegist.crest.annotate.HeaderParam;
import org.codegist.crest.annotate.Path;
import org.codegist.crest.annotate.PathParam;

public interface TermsConfigCrestService {
	/**
	 * Segment order follows this template. A null countryCode, currentVersion or ageWhenAccepted
	 * is sent as its declared default, giving unknown, 0 and 0.
	 */
	@Path("/getLatest/{countryCode}/{currentVersion}/{sdkVersion}/{appId}/{platform}/{isPreCoppa}/{ageWhenAccepted}/{coppaCompliance}")
	public TermsConfig getTermsConfig(
			@PathParam(value = "countryCode", defaultValue = "unknown") String countryCode,
			@PathParam(value = "currentVersion", defaultValue = "0") Integer currentVersion,
			@PathParam("sdkVersion") String sdkVersion,
			@PathParam("appId") String appId, 
			@PathParam("platform") String platform,
			@PathParam("isPreCoppa") boolean isPreCoppa, 
			@PathParam(value = "ageWhenAccepted", defaultValue = "0") Integer ageWhenAccepted, 
			@PathParam("coppaCompliance") String coppaCompliance,
			@HeaderParam("accept-language") String acceptedLanguage
			);
}
