package com.velteno.libterms;

/**
 * Callbacks from Terms to the hosting application. The factory docs treat a null listener as an
 * app that needs no notifications, so implementing this interface is optional.
 */
public interface TermsListener {

    /**
     * Tell the hosting application that the country is one of the countries that is sensitive when
     * displaying real names
     */
    public void countryIsRealNameSensitive();

    /**
     * Tell the hosting application that the country requires an impressum.
     */
    public void countryRequiresImpressum();

    /**
     * Tell the hosting application that the age verification criteria specifically entered by the
     * user on the age screen has passed.
     */
    public void ageVerificationCriteriaMet();

    /**
     * Tell the hosting application that the age verification criteria specifically entered by the
     * user on the age screen has failed.
     */
    public void ageVerificationCriteriaNotMet();

    /**
     * If the AgeVerification screen should be displayed, this method will be called by Terms just prior to calling the intentForTermsDialogActivity method
     */
    public void ageVerificationPendingDialogDisplay();

    /**
     * The gappAdvisory has not been accepted by the user, though it will not be automatically displayed. The hosting App must call up Terms intentForGAPPAdvisory to display it.
     */
    public void gappAdvisoryPendingDialogDisplay();
}
