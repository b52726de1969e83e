package com.velteno.libterms.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * POJO containing the result of querying geocode information on MaxMind
 *
 */
public class MaxmindResult implements Serializable {

	private static final long serialVersionUID = -3808314345641651929L;

	/**
	 * Filled in by JSON deserialization. asTermsConfig needs this to be non-null.
	 */
	private MaxmindCountry country;
	
	/**
	 * Codes that get the EU dialog text and a default minimum age of 16.
	 */
	private static final String EU_COUNTRY_CODES = "AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,GB,AL,AD,BA,GE,XK,MK,MD,MC,ME,SM,RS,TR,VA,IS,LI,NO,CH";
	private final static String IMPRESSUM_COUNTRY_CODES = "DE";
	private final static String GAPP_COUNTRY_CODES = "CN";
	
	/**
	 * Per-country minimum ages that take precedence over the EU/default choice. For example, KR
	 * gives 18, AT gives 16 either way, and a code in neither list gives 13.
	 */
	private static final Map<String, Integer> MIN_AGE_PRG;
	static {
		MIN_AGE_PRG = new HashMap<String, Integer>(30);
		MIN_AGE_PRG.put("AU", 13);
		MIN_AGE_PRG.put("AT", 16);
		MIN_AGE_PRG.put("BE", 16);
		MIN_AGE_PRG.put("CN", 16);
		MIN_AGE_PRG.put("DE", 16);
		MIN_AGE_PRG.put("DK", 16);
		MIN_AGE_PRG.put("ES", 16);
		MIN_AGE_PRG.put("FI", 16);
		MIN_AGE_PRG.put("FR", 16);
		MIN_AGE_PRG.put("HR", 16);
		MIN_AGE_PRG.put("HU", 16);
		MIN_AGE_PRG.put("IE", 16);
		MIN_AGE_PRG.put("IT", 16);
		MIN_AGE_PRG.put("JP", 13);
		MIN_AGE_PRG.put("KR", 18);
		MIN_AGE_PRG.put("NL", 16);
		MIN_AGE_PRG.put("NO", 16);
		MIN_AGE_PRG.put("PL", 16);
		MIN_AGE_PRG.put("PT", 16);
		MIN_AGE_PRG.put("RO", 16);
		MIN_AGE_PRG.put("RU", 14);
		MIN_AGE_PRG.put("SE", 16);
		MIN_AGE_PRG.put("SK", 16);
	}
	
	public MaxmindCountry getCountry() {
		return country;
	}
	
	public void setCountry(MaxmindCountry country) {
		this.country = country;
	}
	
	/**
	 * Convert the maxmind result into TermsConfig
	 * 
	 * @return
	 * 	terms config based on this maxmin result
	 * @throws IllegalStateException
	 * 	thrown if this object does not have a country
	 */
	public TermsConfig asTermsConfig() {
		// Requires a country object. Only a missing ISO code is reported as IllegalStateException.
		if (getCountry().getIso_code() == null) {
			throw new IllegalStateException("Attempt to generate terms config without country");
		}
		return asTermsConfigFromCountry(getCountry().getIso_code());
	}
	
	/**
	 * Convert the isocountryCode to terms config
	 * 
	 * @return
	 * 	terms config for the country
	 */
	public TermsConfig asTermsConfigFromCountry(String isoCountryCode) {
		// Starts from defaults: no documents, version 0, age 13, wait time 600, terms acceptance
		// required. countryCode "unknown" is overwritten below.
		TermsConfig cfg = new TermsConfig();
		cfg.setTermsOfService(null);
		cfg.setEula(null);
		cfg.setPrivacyPolicy(null);
		cfg.setCountryCode("unknown");
		cfg.setVersion(0);
		cfg.setAgeRequired(13);
		cfg.setAgeFailureWaitTime(600);
		cfg.setRequiresReaccept(false);
        cfg.setRequiresTermsAccept(true);
        cfg.setRealNameSensitive(true);
        cfg.setShouldDisplayChinaAdvisory(false);
        cfg.setDisplayImpressum(false);
        cfg.setEuDialogText(false);

        // Whole-code match against the comma-separated code list
        if (listed(EU_COUNTRY_CODES, isoCountryCode)) {
        	cfg.setAgeRequired(16);
        } else {
        	cfg.setAgeRequired(13);
        }
        // Overridden by the PRG data
        if (MIN_AGE_PRG.containsKey(isoCountryCode)) {
        	cfg.setAgeRequired(MIN_AGE_PRG.get(isoCountryCode));
        }
        
        cfg.setCountryCode(isoCountryCode);
        // The flags use the same matching. "DE" sets both the EU dialog text and the
        // impressum, while "CN" sets only the China advisory.
        cfg.setEuDialogText(listed(EU_COUNTRY_CODES, isoCountryCode));
        cfg.setShouldDisplayChinaAdvisory(listed(GAPP_COUNTRY_CODES, isoCountryCode));
        cfg.setDisplayImpressum(listed(IMPRESSUM_COUNTRY_CODES, isoCountryCode));
        
		return cfg;
	}

	/** Whether code is one of the comma-separated codes; "" is none of them. */
	private static boolean listed(String codes, String code) {
		return Arrays.asList(codes.split(",")).contains(code);
	}
}
