/*
 * Holds the per-country terms settings that MaxmindResult builds from an ISO country code and that
 * the download controller hands to its listener through termsDownloaded. Every field is a boxed
 * wrapper, so any field that is never set stays null, and the getters return values without
 * applying defaults. toString renders most fields for logging.
 */
package com.velteno.libterms.model;

import java.io.Serializable;

/**
 * POJO containing the terms configuration information
 *
 */
public final class TermsConfig implements Serializable {

	/**
	 * Fixed so serialized instances stay readable across builds; it must change if the fields
	 * change incompatibly.
	 */
	private static final long serialVersionUID = -3808514345647651929L;

	/**
	 * MaxmindResult sets all three document fields to null, so consumers must expect null here.
	 */
	private String termsOfService;
	private String eula;
	private String privacyPolicy;
	/**
	 * Holds the ISO code passed to asTermsConfigFromCountry, such as "DE"; it is "unknown" only
	 * while that method is still building the object.
	 */
	private String countryCode;
	private Integer version;
	private Boolean requiresReaccept;
	/**
	 * Set to 13 by default and 16 for codes in MaxmindResult's European list, then replaced by its
	 * per-country table; for example "GB" gives 16, "KR" gives 18 and "US" gives 13.
	 */
	private Integer ageRequired;
	private Boolean requiresTermsAccept;
	/**
	 * MaxmindResult sets this to 600.
	 */
	private Integer ageFailureWaitTime;
	private Boolean realNameSensitive;
	/**
	 * When built by MaxmindResult, true only for "CN".
	 */
	private Boolean shouldDisplayChinaAdvisory;
	/**
	 * MaxmindResult never sets this field, so it stays null on configs built there.
	 */
	private Integer chinaAdvisoryDisplaySeconds;
	/**
	 * When built by MaxmindResult, true only for "DE".
	 */
	private Boolean displayImpressum;
	/**
	 * True for any code in MaxmindResult's European list.
	 */
	private Boolean euDialogText;

	
	@Override
	public String toString() {
		return "TermsConfig{" +
				"termsOfService='" + termsOfService + '\'' +
				", eula='" + eula + '\'' +
				", privacyPolicy='" + privacyPolicy + '\'' +
				", version=" + version +
				", requiresReaccept=" + requiresReaccept +
				", ageRequired=" + ageRequired +
				", countryCode='" + countryCode + '\'' +
				", requiresTermsAccept=" + requiresTermsAccept +
				", ageFailureWaitTime=" + ageFailureWaitTime +
				", shouldDisplayChinaAdvisory=" + shouldDisplayChinaAdvisory +
				", chinaAdvisoryDisplaySeconds=" + chinaAdvisoryDisplaySeconds +
                ", displayImpressum" + displayImpressum + 
                ", euDialogText" + euDialogText +
			'}';
	}

	public String getTermsOfService() {
		return termsOfService;
	}

	public void setTermsOfService(String termsOfService) {
		this.termsOfService = termsOfService;
	}

	public String getEula() {
		return eula;
	}

	public void setEula(String eula) {
		this.eula = eula;
	}

	public String getPrivacyPolicy() {
		return privacyPolicy;
	}

	public void setPrivacyPolicy(String privacyPolicy) {
		this.privacyPolicy = privacyPolicy;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Boolean getRequiresReaccept() {
		return requiresReaccept;
	}

	public void setRequiresReaccept(Boolean requiresReaccept) {
		this.requiresReaccept = requiresReaccept;
	}

	/**
	 * Returns null if the setter was never called, because the field is boxed, and unboxing it
	 * into an int would then throw NullPointerException.
	 */
	public Integer getAgeRequired() {
		return ageRequired;
	}

	public void setAgeRequired(Integer ageRequired) {
		this.ageRequired = ageRequired;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public Boolean getRequiresTermsAccept() {
		return requiresTermsAccept;
	}

	public void setRequiresTermsAccept(Boolean requiresTermsAccept) {
		this.requiresTermsAccept = requiresTermsAccept;
	}
	
	public Integer getAgeFailureWaitTime() {
		return ageFailureWaitTime;
	}
	
	public void setAgeFailureWaitTime(Integer ageFailureWaitTime) {
		this.ageFailureWaitTime = ageFailureWaitTime;
	}

	public Boolean getRealNameSensitive() {
		return realNameSensitive;
	}

	public void setRealNameSensitive(Boolean realNameSensitive) {
		this.realNameSensitive = realNameSensitive;
	}

	public Boolean getShouldDisplayChinaAdvisory() {
		return shouldDisplayChinaAdvisory;
	}

	public void setShouldDisplayChinaAdvisory(Boolean shouldDisplayChinaAdvisory) {
		this.shouldDisplayChinaAdvisory = shouldDisplayChinaAdvisory;
	}

	public Integer getChinaAdvisoryDisplaySeconds() {
		return chinaAdvisoryDisplaySeconds;
	}

	public void setChinaAdvisoryDisplaySeconds(Integer chinaAdvisoryDisplaySeconds) {
		this.chinaAdvisoryDisplaySeconds = chinaAdvisoryDisplaySeconds;
	}

	public Boolean getDisplayImpressum() {
		return displayImpressum;
	}

	public void setDisplayImpressum(Boolean displayImpressum) {
		this.displayImpressum = displayImpressum;
	}

	public Boolean getEuDialogText() {
		return euDialogText;
	}

	public void setEuDialogText(Boolean euDialogText) {
		this.euDialogText = euDialogText;
	}
}
