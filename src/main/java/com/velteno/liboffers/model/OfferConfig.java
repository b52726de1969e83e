/*
 * Carries the settings that apply to a whole offer set, almost all as boxed values that stay null
 * when never set. Two settings are kept as raw strings and decoded to enums on each call, with a
 * fallback for null or unrecognised text. A telemetry string is tested for single letters to turn
 * individual telemetry streams on. Setters neither validate nor default anything, and getters
 * return the stored value as is.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;

/**
 * OfferConfig
 * <p/>
 * Offers config data bean
 * </p>
 */
public class OfferConfig implements Serializable
{
    // CONSTANTS
    // =========

    private static final long serialVersionUID = -4659459355130365769L;

    /**
     * Decoded form of imageDownloadPolicy; NONE is also the result for null or unrecognised text.
     */
    public enum OfferImageDownloadPolicy
    {
        NONE,
        OFFER_ORDER,
        FIRST_IMAGE_PRIORITY
        ;
    }

    /**
     * Decoded form of rotationAlgorithm; UNKNOWN is also the result for null or unrecognised text.
     */
    public enum RotationAlgorithm
    {
        UNKNOWN,
        ORDERED_LIST,
        ROUND_ROBIN,
        COMPLETELY_RANDOM,
        WEIGHTED_RANDOM
    }

    // PRIVATE
    // =======

    private boolean trueIfContains(final String textToFind) {
        // Plain substring test on the whole telemetry string. A null string turns every stream
        // off, and a letter counts wherever it appears, so "ove" passes all three telemetry
        // checks.
        return (((telemetryStreams != null) && telemetryStreams.contains(textToFind)));
    }

    // GETTERS
    // =======

    public Double getBubbleSizeAdjust() {
        return bubbleSizeAdjust;
    }

    public String getConversionServerUrl() {
        return conversionServerUrl;
    }

    public Double getCornerPositionAdjust() {
        return cornerPositionAdjust;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public OfferImageDownloadPolicy getDecodedImageDownloadPolicy() {
        // Starts from NONE so that null, the text "NONE" and any unmatched value all end there.
        OfferImageDownloadPolicy returnValue = OfferImageDownloadPolicy.NONE;

        // The null branch has to come first because the following branches call equals on the
        // field itself; a null policy would otherwise throw NullPointerException.
        if (imageDownloadPolicy == null) {
            returnValue = OfferImageDownloadPolicy.NONE;
        }
        else if (imageDownloadPolicy.equals("OFFER_ORDER")) {
            returnValue = OfferImageDownloadPolicy.OFFER_ORDER;
        }
        else if (imageDownloadPolicy.equals("FIRST_IMAGE_PRIORITY")) {
            returnValue = OfferImageDownloadPolicy.FIRST_IMAGE_PRIORITY;
        }

        return (returnValue);
    }

    public RotationAlgorithm getDecodedRotationAlgorithm() {
        // Follows the policy decoder: UNKNOWN covers null and any text other than the four exact,
        // case-sensitive names, for example "round_robin".
        RotationAlgorithm returnValue = RotationAlgorithm.UNKNOWN;

        // Null is tested first because the branches below call equals on the field.
        if (rotationAlgorithm == null) {
            returnValue = RotationAlgorithm.UNKNOWN;
        }
        else if (rotationAlgorithm.equals("ORDERED_LIST")) {
            returnValue = RotationAlgorithm.ORDERED_LIST;
        }
        else if (rotationAlgorithm.equals("ROUND_ROBIN")) {
            returnValue = RotationAlgorithm.ROUND_ROBIN;
        }
        else if (rotationAlgorithm.equals("COMPLETELY_RANDOM")) {
            returnValue = RotationAlgorithm.COMPLETELY_RANDOM;
        }
        else if (rotationAlgorithm.equals("WEIGHTED_RANDOM")) {
            returnValue = RotationAlgorithm.WEIGHTED_RANDOM;
        }

        return (returnValue);
    }

    /**
     * Boxed Boolean that is null when never set; unboxing it straight into a boolean throws
     * NullPointerException.
     */
    public Boolean getDisableEmbeddedAppStore() {
        return disableEmbeddedAppStore;
    }

    public Boolean getEnableGreyBackgroundAfterAutoRelease() {
        return enableGreyBackgroundAfterAutoRelease;
    }

    public Boolean getEnforceOrder() {
        return enforceOrder;
    }

    /**
     * Returned as stored, with no default and no range check.
     */
    public Integer getFirstOfferWait() {
        return firstOfferWait;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }

    public Boolean getGreyBackground() {
        return greyBackground;
    }

    /**
     * Raw policy text as set; getDecodedImageDownloadPolicy gives the enum.
     */
    public String getImageDownloadPolicy() {
        return imageDownloadPolicy;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Null when unset; zero or negative values are passed through unchanged.
     */
    public Integer getMaxConcurrentImageDownloads() {
        return maxConcurrentImageDownloads;
    }

    /**
     * Stored separately from the offers list in OfferData, and nothing here keeps the two in step.
     */
    public Integer getNumberOfOffers() {
        return numberOfOffers;
    }

    public Integer getNumberOfOffersAutoReleased() {
        return numberOfOffersAutoReleased;
    }

    public Integer getNumberOfOffersCornerTap() {
        return numberOfOffersCornerTap;
    }

    /**
     * Raw algorithm text as set; getDecodedRotationAlgorithm gives the enum.
     */
    public String getRotationAlgorithm() {
        return rotationAlgorithm;
    }

    /**
     * Raw telemetry letter string; the telemetryStreams methods below test it.
     */
    public String getTelemetryStreams() {
        return telemetryStreams;
    }

    public Integer getTelemetryThrottle() {
        return telemetryThrottle;
    }

    public String getWebAppVersion() {
        return webAppVersion;
    }

    // SETTERS
    // =======

    public void setBubbleSizeAdjust(final Double bubbleSizeAdjust) {
        this.bubbleSizeAdjust = bubbleSizeAdjust;
    }

    public void setConversionServerUrl(final String conversionServerUrl) {
        this.conversionServerUrl = conversionServerUrl;
    }

    public void setCornerPositionAdjust(final Double cornerPositionAdjust) {
        this.cornerPositionAdjust = cornerPositionAdjust;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDisableEmbeddedAppStore(final Boolean disableEmbeddedAppStore) {
        this.disableEmbeddedAppStore = disableEmbeddedAppStore;
    }

    public void setEnableGreyBackgroundAfterAutoRelease(final Boolean enableGreyBackgroundAfterAutoRelease) {
        this.enableGreyBackgroundAfterAutoRelease = enableGreyBackgroundAfterAutoRelease;
    }

    public void setEnforceOrder(final Boolean enforceOrder) {
        this.enforceOrder = enforceOrder;
    }

    public void setFirstOfferWait(final Integer firstOfferWait) {
        this.firstOfferWait = firstOfferWait;
    }

    public void setGameName(final String gameName) {
        this.gameName = gameName;
    }

    public void setGoogleAccount(final String googleAccount) {
        this.googleAccount = googleAccount;
    }

    public void setGreyBackground(final Boolean greyBackground) {
        this.greyBackground = greyBackground;
    }

    public void setImageDownloadPolicy(final String imageDownloadPolicy) {
        // Stored without checking, so an unrecognised string is accepted here and only shows up as
        // NONE when decoded.
        this.imageDownloadPolicy = imageDownloadPolicy;
    }

    public void setLatestVersion(final String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setMaxConcurrentImageDownloads(final Integer maxConcurrentImageDownloads) {
        this.maxConcurrentImageDownloads = maxConcurrentImageDownloads;
    }

    public void setNumberOfOffers(final Integer numberOfOffers) {
        this.numberOfOffers = numberOfOffers;
    }

    public void setNumberOfOffersAutoReleased(final Integer numberOfOffersAutoReleased) {
        this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
    }

    public void setNumberOfOffersCornerTap(final Integer numberOfOffersCornerTap) {
        this.numberOfOffersCornerTap = numberOfOffersCornerTap;
    }

    public void setRotationAlgorithm(final String rotationAlgorithm) {
        // Accepted as is; text that matches none of the algorithm names decodes to UNKNOWN later.
        this.rotationAlgorithm = rotationAlgorithm;
    }

    public void setTelemetryStreams(final String telemetryStreams) {
        // Replaces the whole string, so passing null, or a string without a given letter, turns
        // that stream off.
        this.telemetryStreams = telemetryStreams;
    }

    public void setTelemetryThrottle(final Integer telemetryThrottle) {
        this.telemetryThrottle = telemetryThrottle;
    }

    public void setWebAppVersion(final String webAppVersion) {
        this.webAppVersion = webAppVersion;
    }

    // OBJECT
    // ======

    @Override
    public String toString() {
        // @formatter:off
        return ("OfferConfig{" +
                "gameName='" + gameName + '\'' +
                ", enforceOrder=" + enforceOrder +
                ", numberOfOffersAutoReleased=" + numberOfOffersAutoReleased +
                ", numberOfOffersCornerTap=" + numberOfOffersCornerTap +
                ", numberOfOffers=" + numberOfOffers +
                ", countryCode='" + countryCode + '\'' +
                ", telemetryStreams='" + telemetryStreams + '\'' +
                ", greyBackground=" + greyBackground +
                ", enableGreyBackgroundAfterAutoRelease=" + enableGreyBackgroundAfterAutoRelease +
                ", latestVersion='" + latestVersion + '\'' +
                ", firstOfferWait=" + firstOfferWait +
                ", googleAccount='" + googleAccount + '\'' +
                ", disableEmbeddedAppStore=" + disableEmbeddedAppStore +
                ", bubbleSizeAdjust=" + bubbleSizeAdjust +
                ", cornerPositionAdjust=" + cornerPositionAdjust +
                ", rotationAlgorithm='" + rotationAlgorithm + '\'' +
                ", conversionServerUrl='" + conversionServerUrl + '\'' +
                ", webAppVersion='" + webAppVersion + '\'' +
                ", imageDownloadPolicy='" + imageDownloadPolicy + '\'' +
                ", maxConcurrentImageDownloads='" + maxConcurrentImageDownloads + '\'' +
                '}');
        // @formatter:on
    }

    // TELEMETRY
    // =========

    public boolean telemetryStreamsConversionEnabled() {
        // On when the telemetry string contains "o" anywhere.
        return (trueIfContains("o"));
    }

    public boolean telemetryStreamsGoogleEventsEnabled() {
        // On when the string contains "e"; for example "ev" turns this and page views on but
        // leaves conversions off.
        return (trueIfContains("e"));
    }

    public boolean telemetryStreamsGooglePageViewsEnabled() {
        // On when the string contains "v".
        return (trueIfContains("v"));
    }

    // MEMBERS
    // =======

    private Double    bubbleSizeAdjust;
    private String    conversionServerUrl;
    private Double    cornerPositionAdjust;
    private String    countryCode;
    private Boolean   disableEmbeddedAppStore;
    private Boolean   enableGreyBackgroundAfterAutoRelease;
    private Boolean   enforceOrder;
    private Integer   firstOfferWait;
    private String    gameName;
    private String    googleAccount;
    private Boolean   greyBackground;
    private String    imageDownloadPolicy;
    private String    latestVersion;
    private Integer   maxConcurrentImageDownloads;
    private Integer   numberOfOffers;
    private Integer   numberOfOffersAutoReleased;
    private Integer   numberOfOffersCornerTap;
    private String    rotationAlgorithm;
    /**
     * Letters that turn telemetry streams on; null means none.
     */
    private String    telemetryStreams;
    /**
     * Stored and returned as is; toString leaves it out.
     */
    private Integer   telemetryThrottle;
    private String    webAppVersion;
}
