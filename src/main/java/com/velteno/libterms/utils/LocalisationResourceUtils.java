package com.velteno.libterms.utils;

import android.content.Context;
import android.content.res.Resources;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsTextIntentProvider;

import java.util.Locale;

/**
 * The <code>LocalisationResourceUtils</code> class is a utility class responsible for
 * getting the appropriate strings from the locale packages.
 */
public class LocalisationResourceUtils {

	private static final String TAG = LocalisationResourceUtils.class.getSimpleName();
	public static final String ANCHOR_START_TAG = "<a";
	private static LocalisationResourceUtils instance = null;
	
	protected LocalisationResourceUtils() {
		
		//Do Nothing to prevent creation
		
	}
	
	public static LocalisationResourceUtils getInstance() {
		if( instance == null ) {
			instance = new LocalisationResourceUtils();
		}
		
		return instance;
	}
	
	/**
	 * Gets the list of terms strings from the terms package, with the link
	 * text replaced with HTML 'hyperlink' tags to the various web-pages.
	 * 
	 * @param config The {@link TermsConfig} instance.
	 * @param context The {@link Context} instance.
	 * @param localePackage The locale package specifying which <code>.xml</code> resources
	 * files to use.
	 * @param isEU
	 * @return The string instance of the list of terms.
	 */
	public String getTermsString(TermsConfig config, Context context, String localePackage, boolean isEU) {
		
		// isEU selects the _EU or _ROW variant of the acceptance label.
		String iAcceptKey = isEU ? "iAcceptLabel_EU" : "iAcceptLabel_ROW";
		
		String iAcceptValue = getLocalisedString(context, localePackage, iAcceptKey);
		String privacyPolicyLabel = getLocalisedString(context, localePackage, "inlineLink_privacyPolicy");	
		String userAgreementLabel = getLocalisedString(context, localePackage, "inlineLink_userAgreement");
		
		TermsTextIntentProvider provider = new TermsTextIntentProvider(config, context, localePackage);
		
		String privacyPolicyLink = provider.intentForPrivacyPolicy().getDataString();
		// Each label below becomes a link only when both the label and its URL are non-blank;
		// otherwise it stays plain text. replace wraps every occurrence, not only the first,
		// and reads the label as literal text.
		String userAgreementLink = provider.intentForUserAgreement().getDataString();
		
		// Replace link text with html hyperlink
		if (StringUtils.isNotBlank(privacyPolicyLabel) && StringUtils.isNotBlank(privacyPolicyLink))
			iAcceptValue = iAcceptValue.replace(privacyPolicyLabel, "<a href=\"" + privacyPolicyLink + "\">" + privacyPolicyLabel + "</a>");
		
		if (StringUtils.isNotBlank(userAgreementLabel) && StringUtils.isNotBlank(userAgreementLink))
			iAcceptValue = iAcceptValue.replace(userAgreementLabel, "<a href=\"" + userAgreementLink + "\">" + userAgreementLabel + "</a>");
		
		return iAcceptValue;
	}

	/**
	 * Given a value from the string.xml of terms and a key for a specific
	 * resource we need to return a valid localised string
	 * 
	 * @param context The {@link Context} instance.
	 * @param localePackage The locale package specifying which <code>.xml</code> resources
	 * files to use.
	 * @param key The key used to determine the value to return.
	 * @return String value for that specific key
	 */
	private String getLocalisedString(Context context, String localePackage, String key) {
		Resources res = context.getResources();
		// The velteno_ prefix is the same one TermsTextIntentProvider adds, so keys passed here
		// omit it.
		int id = res.getIdentifier("velteno_" + key, "string", localePackage);
		if (id != 0) {
			return context.getString(id);
		} else {
			return null;
		}
	}

	/**
	 * Gets the language code declared by the locale package, defaulting to "en".
	 * 
	 * @param context The {@link Context} instance.
	 * @param defaultLanguageCode The package holding the localised resources.
	 * @return The language code.
	 */
	public String languageCodeFromLocalisationFiles(Context context, String defaultLanguageCode) {
		// Both arguments are required. A null argument throws IllegalArgumentException before any
		// lookup.
		if (context == null)
			throw new IllegalArgumentException("Should specify context");

		if (defaultLanguageCode == null)
			throw new IllegalArgumentException("Should specify packageName");

		// The device local is only used for debugging, not for getting strings
		Locale locale = Locale.getDefault();		
		TermsLog.d(TAG, "Users current Locale: " + locale);

		Resources res = context.getResources();
		// defaultLanguageCode is used as the package that is searched for velteno_language.
		int id = res.getIdentifier("velteno_language", "string", defaultLanguageCode);
		String languageCode;

		if (id != 0) {
			languageCode = context.getString(id);
		} else {
			// Falls back to en when the package declares no language string.
			languageCode = "en";
		}

		// A mismatch is only logged; the device language never changes the result. The
		// two-argument w logs by default, so this warning always appears.
		if (languageCode.compareTo(locale.getLanguage()) != 0)
			TermsLog.w(TAG, "Country code mismatch.  Device locale language code is " + locale.getLanguage()
					+ " which differs to language code determined from resource package " + languageCode);

		return languageCode;
	}
	
	/**
	 * Gets the locale of the device.
	 * 
	 * @return The locale of the device.
	 */
	public Locale deviceLocale() {
		return Locale.getDefault();
	}

}
