/*
 * Hands out the concrete session, while callers see only the OfferSession interface.
 */
package com.velteno.liboffers;

import android.content.Context;

/**
 * Creates offers sessions.
 */
public final class OfferSessionFactory {
    /**
     * Private, so the class is never instantiated.
     */
    private OfferSessionFactory() {
    }

    public static OfferSession getInstance(OfferSessionListener listener, String theme, OfferSession.StoreType storeType,
            Context context) {
        // Each call builds a new session; nothing is cached or shared.
        return new OfferSessionImpl(listener, theme, storeType, context);
    }
}
