/*
 * Resolves terms URLs from string resources in localePackage and wraps them in view intents. Each
 * public method names a primary key and a fallback key, and intentForLink tries the primary first.
 * Terms of service and the end-user licence agreement both resolve to the user agreement URL.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.StringUtils;

/**
 * Builds ACTION_VIEW intents for terms links. The URLs come from string resources named
 * velteno_<key> in localePackage.
 */
public final class TermsTextIntentProvider {

	private final TermsConfig config;
	private final Context context;
	private final String localePackage;
	
	public TermsTextIntentProvider(TermsConfig config, Context context, String localePackage) {
		this.config = config;
		this.context = context;
		this.localePackage = localePackage;
	}
	
	private String getStringResource(String name) {
		try
		{
			Resources resources = context.getResources();
			// Keys are given without the prefix: "privacyPolicyUrl" is looked up as
			// velteno_privacyPolicyUrl.
			int id = resources.getIdentifier("velteno_" + name, "string", localePackage);
			if (id != 0) {
				return context.getString(id);
			} else {
				return null;
			}
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
	
	private interface IntentOptions {}
	
	private Intent createViewIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The flag lets the intent start an activity from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	private Intent intentForLink(String key, IntentOptions option, String localeDefault) {
		String url = getStringResource(key);
		
		// A blank or missing primary switches to the fallback; for example, an empty
		// velteno_privacyPolicyUrl makes the intent use velteno_defaultPrivacyPolicyUrl.
		if (StringUtils.isNotBlank(url))
			return createViewIntent(url);
		else 
			return createViewIntent(getStringResource(localeDefault));
	}

	public Intent intentForTermsOfService() {
		return intentForUserAgreement();
	}

	public Intent intentForPrivacyPolicy() {
		return intentForLink("privacyPolicyUrl", new IntentOptions() {
		}, "defaultPrivacyPolicyUrl");
	}

	public Intent intentForEndUserLicenseAgreement() {
		return intentForUserAgreement();
	}

	public Intent intentForUserAgreement() {
		return intentForLink("userAgreementUrl", new IntentOptions() {
		}, "defaultUserAgreementUrl");
	}

}
