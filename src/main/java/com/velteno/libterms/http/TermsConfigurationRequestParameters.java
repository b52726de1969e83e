/*
 * Gathers the values sent with a terms-configuration request into public fields. The constructor
 * copies the endpoint, app id, preCOPPA flag and the combined SDK/API string. It takes the accept
 * language from the localisation files of the resource package named in shared data. It then turns
 * the compliance level into its request string and copies the user's stored acceptance data.
 */
package com.velteno.libterms.http;

import android.content.Context;

import com.velteno.libterms.Terms;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.utils.LocalisationResourceUtils;

public final class TermsConfigurationRequestParameters
{
	public TermsConfigurationRequestParameters(Context context, SharedData sharedData, String endpoint,
			boolean preCOPPA, Terms.TermsComplianceLevel level, String appId,
			LocalisationResourceUtils localisationResourceUtils)
    {
		this.endpoint = endpoint;
		this.sdkVersion = ServerConfig.getCombinedSDKAndAPIString();
		this.appId = appId;
		this.preCOPPA = preCOPPA;
        this.acceptLanguage = localisationResourceUtils.languageCodeFromLocalisationFiles(context,
                sharedData.getResourcePackageNameOrDefault());

		// Runs before applySharedData, so an unlisted level throws before any shared data is read;
		// a null level throws NullPointerException from the switch.
		applyComplianceLevel(level);
		applySharedData(sharedData);
	}

    /**
     * Package-private and empty: every field except platform stays null until set directly or
     * through the two apply methods.
     */
    TermsConfigurationRequestParameters() { }

	public String endpoint;
	public String sdkVersion;
	public String appId;
	public Boolean preCOPPA;
	public Integer ageWhenAccepted;
	public final String platform = "Android";
	public String countryCode;
	public Integer currentVersion;
	public String complianceLevelString;
	public String acceptLanguage;
    public String localeCountry;

	/**
	 * Maps each supported level to its camel-case request name; any other level throws
	 * IllegalStateException.
	 */
	void applyComplianceLevel(Terms.TermsComplianceLevel level)
	{
		switch (level)
		{
		case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
			complianceLevelString = "ageGated";
			break;
		case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
			complianceLevelString = "ageSensitive";
			break;
		case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
			complianceLevelString = "fullyCompliant";
			break;
		case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
			complianceLevelString = "fullyCompliantChildSafeContent";
			break;
		case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
			complianceLevelString = "fullyCompliantAdultContent";
			break;
		default:
			throw new IllegalStateException("Invalid compliance level");
		}
	}

	/**
	 * Replaces missing values so the request always carries them: country becomes "unknown", and
	 * accepted version and acceptance age become 0. localeCountry gets no fallback and may stay
	 * null.
	 */
	void applySharedData(SharedData sharedData)
	{
		countryCode = sharedData.getCountryCode();
        if (countryCode == null) {
            countryCode = "unknown";
        }

		currentVersion = sharedData.getVersionUserAccepted();
        if (currentVersion == null) {
            currentVersion = 0;
        }

		ageWhenAccepted = sharedData.getAgeOfUserOnAccept();
        if (ageWhenAccepted == null) {
            ageWhenAccepted = 0;
        }

        localeCountry = sharedData.getLocaleCountryCode();
	}
}
