/*
 * Holds the values sent with an offer data request as public string fields. The main constructor
 * fills them from the device, the app, the default locale and the caller.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.Locale;

final public class OfferDataRequestParameters {
    public String baseUrl;
    public String apiVersion = "2.1";
    public String sdk;
    public String screenSize;
    public String storeType;
    public String bundleId;
    public String bundleVersion;
    public String uname;
    public String userId;
    public String countryCode;
    public String languageCode;
    public String underAge;

    /**
     * Leaves every field null except apiVersion, so a caller using this constructor must fill in
     * the rest.
     */
    OfferDataRequestParameters() {
    }

    public OfferDataRequestParameters(final Context context, final String baseUrl, final OfferSession.StoreType storeType,
            final String userId, final String countryCode, final String underAge) {

        this.baseUrl = baseUrl;
        sdk = "4.1";
        screenSize = DeviceUtils.screenBoundsString(context);
        bundleId = DeviceUtils.getApplicationName(context);
        bundleVersion = DeviceUtils.getApplicationVersion(context);
        uname = DeviceUtils.deviceInformation();
        this.userId = userId;
        this.countryCode = countryCode;
        // Captured once from the default locale, so a later locale change does not affect this
        // object.
        languageCode = Locale.getDefault().getLanguage();
        this.underAge = underAge;

        setStoreType(storeType);
    }

    /**
     * Maps the store enum to the lowercase string kept in storeType. Any other enum value throws
     * IllegalStateException, and a null storeType throws NullPointerException from the switch;
     * either one aborts the constructor.
     */
    void setStoreType(final OfferSession.StoreType storeType) {
        switch (storeType) {
        case STORE_TYPE_SAMSUNG:
            this.storeType = "samsung";
            break;
        case STORE_TYPE_AMAZON:
            this.storeType = "amazon";
            break;
        case STORE_TYPE_GOOGLE_PLAY:
            this.storeType = "googleplay";
            break;
        default:
            throw new IllegalStateException("Unrecognised store type");
        }
    }
}
