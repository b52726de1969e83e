/*
 * Resolves the installation id in three tiers: the in-memory field, then the Cache item under the
 * key UserId, then a fresh random UUID that is written back with a 730-day expiry. The generated
 * UuidManager_ singleton fills the cache and context fields before any call. The advertising id is
 * fetched anew on every request and is never persisted.
 */
package com.velteno.liboffers.user;

import android.content.Context;
import android.util.Log;

import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Provides a UUID for this installation, generated once and kept in the
 * cache, and the advertising id from Google Play Services.
 */
@EBean(scope = EBean.Scope.Singleton)
public class UuidManager {

    @Bean
    Cache cache;

    @RootContext
    Context context;

    private String uuid;
    private String advertisingId;

    /**
     * 730 days is 63,072,000,000 ms, and the expiry is stamped only when a new UUID is stored, so
     * reading an existing one never extends it.
     */
    private static final Long cacheDurationMillis = TimeUnit.DAYS.toMillis(730);

    private String getCachedUuid() {
        String uuid = null;

        try {
            // A missing item is turned into an exception and a non-String item fails the cast, so
            // both reach the catch below and yield null, which makes getUuid generate a new id.
            Object object = this.cache.getCacheItemForId("UserId");
            if (object == null) {
                throw new IllegalArgumentException("No user id item in cache");
            }
            uuid = (String)object;
        }
        catch (Throwable e) {
            OffersLog.e("Offers", "Exception thrown when trying to retrieve the UUID from the cache: " + e);
        }
        return uuid;
    }

    private void storeUuidInCache(final String uuid) {
        try {
            this.cache.replaceCacheItemForId("UserId", uuid, createCacheExpiry());
        }
        catch (Throwable e) {
            OffersLog.e("Offers", "Failed to store the UUID in the cache: " + e);
        }
    }

    private String generateUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    private Date createCacheExpiry() {
        Date date = new Date();
        date.setTime(date.getTime() + cacheDurationMillis);
        return date;
    }

    private void fetchAdvertisingId() {
        // Reset first so a failed lookup or limited ad tracking leaves null rather than the
        // previous answer.
        this.advertisingId = null;
        AdvertisingIdClient.Info idInfo = null;

        try {
            // This Play Services call blocks, and any failure, including the client refusing to
            // run on the main thread, is only logged.
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
        } catch (Throwable e1) {
            Log.w("Offers", "Failed to obtain advertiser id from Google Play Services: " + e1);
        }

        if (idInfo != null) {
            boolean optedOut = idInfo.isLimitAdTrackingEnabled();
            if (optedOut == false) {
                this.advertisingId = idInfo.getId();
                Log.d("Offers", "Advertising id: " + this.advertisingId);
            }
            else {
                Log.d("Offers", "Advertising id disabled");
            }
        }
    }

    public String advertisingIdentifier() {
        this.fetchAdvertisingId();
        return this.advertisingId;
    }

    public String getUuid() {
        // Once set, the field is returned for the life of the singleton, so the cache is read at
        // most once per process.
        if (this.uuid != null) {
            return this.uuid;
        }

        this.uuid = getCachedUuid();

        if (this.uuid != null) {
            OffersLog.d("Offers", "Using UUID from cache: " + this.uuid);
        }
        else {
            this.uuid = generateUuid();

            if (this.uuid == null) {
                throw new IllegalStateException("Failed to obtain UUID");
            }

            // Store the uuid in the cache so it is reused next time
            storeUuidInCache(this.uuid);
            OffersLog.d("Offers", "Using new UUID: " + this.uuid);
        }

        return this.uuid;
    }
}
