package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An offers session: the offer data of one theme and its bubbles over an activity. The enums'
 * orders are what AIR passes by ordinal.
 */
public interface OfferSession {
    enum OffersCorner {
        OFFERS_CORNER_TOP_LEFT, OFFERS_CORNER_TOP_RIGHT, OFFERS_CORNER_BOTTOM_LEFT, OFFERS_CORNER_BOTTOM_RIGHT
    }

    /** How many 60 Hz frames each drawn frame lasts. */
    enum OffersFrameInterval {
        OFFERS_FRAME_INTERVAL_HIGH(1), OFFERS_FRAME_INTERVAL_LOW(2);

        private final int value;

        OffersFrameInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum OffersUpdateMethod { TIMER, LINKED_TO_DRAW }

    enum StoreType { STORE_TYPE_GOOGLE_PLAY, STORE_TYPE_AMAZON, STORE_TYPE_SAMSUNG }

    void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval)
            throws IllegalArgumentException;

    void deactivateUI();

    void closeSession();

    void setFrameInterval(OffersFrameInterval frameInterval);

    void setUpdateMethod(OffersUpdateMethod updateMethod);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onPause();

    void onResume();

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
}
