/*
 * Holds configuration values sent alongside offers, read by Jackson with unknown JSON fields
 * skipped and kept through Java serialization. Every field is a nullable wrapper or string, so an
 * absent setting reads as null rather than a default. Two strings are decoded by helpers:
 * telemetryStreams is read by the telemetryStreams…Enabled checks, and getDecodedRotationAlgorithm
 * maps rotationAlgorithm to RotationAlgorithm. defaultExpiryDate gives the current time plus
 * TTL_MILLIS, a shorter lifetime than the one in Offer.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.Date;

import org.codegist.common.lang.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferConfig implements Serializable {

    private static final long serialVersionUID = -4659459355130365769L;

    private String gameName;
    private Boolean enforceOrder;
    private Integer numberOfOffersAutoReleased;
    private Integer numberOfOffersCornerTap;

    private Integer numberOfOffers;
    private String countryCode;
    /**
     * Flag letters tested by substring: "e", "v" and "o" each enable one stream, in any order, and
     * null enables none.
     */
    private String telemetryStreams;
    private Integer telemetryThrottle;
    private Boolean greyBackground;
    private String latestVersion;
    private Integer firstOfferWait;
    private String googleAccount;
    private Boolean disableEmbeddedAppStore;
    private Double bubbleSizeAdjust;
    private Double cornerPositionAdjust;
    /**
     * Raw name from the payload; getDecodedRotationAlgorithm turns it into a RotationAlgorithm.
     */
    private String rotationAlgorithm;

    /**
     * UNKNOWN covers a null or unrecognised rotationAlgorithm, so the decoder always returns a
     * value.
     */
    public enum RotationAlgorithm {
        UNKNOWN,
        ORDERED_LIST,
        ROUND_ROBIN,
        COMPLETELY_RANDOM,
        WEIGHTED_RANDOM
    }

    /**
     * 14400000 ms is 4 × 60 × 60 × 1000, the four hours in the note. The value is read on each
     * defaultExpiryDate call.
     */
    public static Long TTL_MILLIS = 14400000l; // 4 hours

    /**
     * telemetryThrottle is the only field left out of this text, and the labels are shortened
     * forms rather than the field names.
     */
    @Override
    public String toString() {
        ToStringBuilder stringBuilder = new ToStringBuilder(this)
                .append("name", gameName)
                .append("order", enforceOrder)
                .append("autoRel", numberOfOffersAutoReleased)
                .append("cornTap", numberOfOffersCornerTap)

                .append("numOffs", numberOfOffers)
                .append("country", countryCode)
                .append("telem", telemetryStreams)
                .append("grey", greyBackground)
                .append("latVer", latestVersion)

                .append("offWait", firstOfferWait)
                .append("google", googleAccount)
                .append("disEmbed", disableEmbeddedAppStore)
                .append("bubSiz", bubbleSizeAdjust)
                .append("corner", cornerPositionAdjust)
                .append("rotation", rotationAlgorithm)
        ;

        return stringBuilder.toString();
    }

    /**
     * Returns the current time plus TTL_MILLIS, so a call at 09:00 yields 13:00 the same day.
     */
    public Date defaultExpiryDate() {
        Date now = new Date();
        now.setTime(now.getTime() + TTL_MILLIS);
        return now;
    }

    /**
     * A plain substring test. With telemetryStreams "ev", asking for "e" or "v" gives true and "o"
     * gives false, and null streams give false instead of throwing. Any occurrence counts, so a
     * letter inside a longer word also matches.
     */
    private boolean telemetryStreamContains(String stream) {
        boolean contains = false;
        if (telemetryStreams != null) {
            contains = telemetryStreams.contains(stream);
        }
        return contains;
    }

    public boolean telemetryStreamsGoogleEventsEnabled() {
        return telemetryStreamContains("e");
    }

    public boolean telemetryStreamsGooglePageViewsEnabled() {
        return telemetryStreamContains("v");
    }

    public boolean telemetryStreamsConversionEnabled() {
        return telemetryStreamContains("o");
    }

    ///////////////////////////////////////////
    // Getters and setters
    ///////////////////////////////////////////
    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public Boolean getEnforceOrder() {
        return enforceOrder;
    }

    public void setEnforceOrder(Boolean enforceOrder) {
        this.enforceOrder = enforceOrder;
    }

    public Integer getNumberOfOffersAutoReleased() {
        return numberOfOffersAutoReleased;
    }

    public void setNumberOfOffersAutoReleased(Integer numberOfOffersAutoReleased) {
        this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
    }

    public Integer getNumberOfOffersCornerTap() {
        return numberOfOffersCornerTap;
    }

    public void setNumberOfOffersCornerTap(Integer numberOfOffersCornerTap) {
        this.numberOfOffersCornerTap = numberOfOffersCornerTap;
    }

    public Integer getNumberOfOffers() {
        return numberOfOffers;
    }

    public void setNumberOfOffers(Integer numberOfOffers) {
        this.numberOfOffers = numberOfOffers;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTelemetryStreams() {
        return telemetryStreams;
    }

    public void setTelemetryStreams(String telemetryStreams) {
        this.telemetryStreams = telemetryStreams;
    }

    public Integer getTelemetryThrottle() {
        return telemetryThrottle;
    }

    public void setTelemetryThrottle(Integer telemetryThrottle) {
        this.telemetryThrottle = telemetryThrottle;
    }

    public Boolean getGreyBackground() {
        return greyBackground;
    }

    public void setGreyBackground(Boolean greyBackground) {
        this.greyBackground = greyBackground;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public Integer getFirstOfferWait() {
        return firstOfferWait;
    }

    public void setFirstOfferWait(Integer firstOfferWait) {
        this.firstOfferWait = firstOfferWait;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }

    public void setGoogleAccount(String googleAccount) {
        this.googleAccount = googleAccount;
    }

    public Boolean getDisableEmbeddedAppStore() {
        return disableEmbeddedAppStore;
    }

    public void setDisableEmbeddedAppStore(Boolean disableEmbeddedAppStore) {
        this.disableEmbeddedAppStore = disableEmbeddedAppStore;
    }

    public Double getBubbleSizeAdjust() {
        return bubbleSizeAdjust;
    }

    public void setBubbleSizeAdjust(Double bubbleSizeAdjust) {
        this.bubbleSizeAdjust = bubbleSizeAdjust;
    }

    public Double getCornerPositionAdjust() {
        return cornerPositionAdjust;
    }

    public void setCornerPositionAdjust(Double cornerPositionAdjust) {
        this.cornerPositionAdjust = cornerPositionAdjust;
    }

    public String getRotationAlgorithm() {
        return rotationAlgorithm;
    }

    public void setRotationAlgorithm(String rotationAlgorithm) {
        this.rotationAlgorithm = rotationAlgorithm;
    }

    /**
     * Matches the stored string exactly and case-sensitively against the four known names. Null,
     * "round_robin" or any other text yields UNKNOWN rather than an exception, unlike
     * Offer.getOfferType.
     */
    public RotationAlgorithm getDecodedRotationAlgorithm() {
        RotationAlgorithm algo = RotationAlgorithm.UNKNOWN;
        if (rotationAlgorithm != null) {
            if (rotationAlgorithm.equals("ORDERED_LIST")) {
                algo = RotationAlgorithm.ORDERED_LIST;
            } else if (rotationAlgorithm.equals("ROUND_ROBIN")) {
                algo = RotationAlgorithm.ROUND_ROBIN;
            } else if (rotationAlgorithm.equals("COMPLETELY_RANDOM")) {
                algo = RotationAlgorithm.COMPLETELY_RANDOM;
            } else if (rotationAlgorithm.equals("WEIGHTED_RANDOM")) {
                algo = RotationAlgorithm.WEIGHTED_RANDOM;
            }
        }
        return algo;
    }
}
