/*
 * Holds every persisted setting as nullable boxed fields; SharedData writes and reads the whole
 * object with Java serialization. A field left unset keeps its null default, which is how
 * SharedData tells a value that was never stored from a stored false or 0. Only code in this
 * package can reach the class, and SharedData wraps each accessor, sometimes replacing null with a
 * default.
 */
package com.velteno.libterms.config;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.Serializable;
import java.util.Date;

final class StoredConfig implements Serializable {
    /**
     * The fixed serialVersionUID lets files written earlier still deserialize after compatible
     * changes; removing fields or changing their types can still make old files unreadable, and
     * SharedData then falls back to defaults.
     */
    private static final long serialVersionUID = -428688729257548307L;

    private String countryCode;
    private Integer versionUserAccepted;
    private Boolean hasAcceptedOnFirstRun;
    private Boolean reacceptIsPending;
    private Integer ageOfUserOnAccept;
    /**
     * The getter returns this same mutable Date, so changing the returned object also changes the
     * stored value.
     */
    private Date dateLastCheckedDate;
    /**
     * Serialized with the rest of the object, so a non-null value must be serializable; if not,
     * writeObject throws NotSerializableException, which SharedData's write path logs as an
     * IOException.
     */
    private TermsConfig lastTermsConfig;
    private Boolean ageGateRequired;
    private Boolean termAcceptanceRequired;
    private Boolean canPassUnderAge;
    private Boolean gappAdvisoryRequired;
    /**
     * The enum is serialized by constant name, so renaming or removing a constant makes files that
     * hold it fail to load.
     */
    private Terms.TermsComplianceLevel previousTermsComplianceLevel;
    private String resourcePackageName;
    private Boolean euDialogText;
    private Boolean isWaitingForData;
    private Boolean isStraightToRetry;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getVersionUserAccepted() {
        return versionUserAccepted;
    }

    public void setVersionUserAccepted(Integer versionUserAccepted) {
        this.versionUserAccepted = versionUserAccepted;
    }

    public Boolean getHasAcceptedOnFirstRun() {
        return hasAcceptedOnFirstRun;
    }

    public void setHasAcceptedOnFirstRun(Boolean hasAcceptedOnFirstRun) {
        this.hasAcceptedOnFirstRun = hasAcceptedOnFirstRun;
    }

    public Boolean getReacceptIsPending() {
        return reacceptIsPending;
    }

    public void setReacceptIsPending(Boolean reacceptIsPending) {
        this.reacceptIsPending = reacceptIsPending;
    }

    public Integer getAgeOfUserOnAccept() {
        return ageOfUserOnAccept;
    }

    public void setAgeOfUserOnAccept(Integer ageOfUserOnAccept) {
        this.ageOfUserOnAccept = ageOfUserOnAccept;
    }

    public TermsConfig getLastTermsConfig() {
        return lastTermsConfig;
    }

    public void setLastTermsConfig(TermsConfig lastTermsConfig) {
        this.lastTermsConfig = lastTermsConfig;
    }

    Date getDateLastCheckedDate() {
        return dateLastCheckedDate;
    }

    void setDateLastCheckedDate(Date dateLastCheckedDate) {
        this.dateLastCheckedDate = dateLastCheckedDate;
    }

    Boolean getTermAcceptanceRequired() {
        return termAcceptanceRequired;
    }

    void setTermAcceptanceRequired(Boolean termAcceptanceRequired) {
        this.termAcceptanceRequired = termAcceptanceRequired;
    }

    Boolean getAgeGateRequired() {
        return ageGateRequired;
    }

    void setAgeGateRequired(Boolean ageGateRequired) {
        this.ageGateRequired = ageGateRequired;
    }

    Boolean getCanPassUnderAge() {
        return canPassUnderAge;
    }

    void setCanPassUnderAge(Boolean canPassUnderAge) {
        this.canPassUnderAge = canPassUnderAge;
    }

    Terms.TermsComplianceLevel getPreviousTermsComplianceLevel() {
        return previousTermsComplianceLevel;
    }

    void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel previousTermsComplianceLevel) {
        this.previousTermsComplianceLevel = previousTermsComplianceLevel;
    }

    String getResourcePackageName() {
        return resourcePackageName;
    }

    void setResourcePackageName(String resourcePackageName) {
        this.resourcePackageName = resourcePackageName;
    }

    public Boolean getGappAdvisoryRequired() {
        return gappAdvisoryRequired;
    }

    public void setGappAdvisoryRequired(Boolean gappAdvisoryRequired) {
        this.gappAdvisoryRequired = gappAdvisoryRequired;
    }

    public Boolean getEuDialogText() {
        return euDialogText;
    }

    public void setEuDialogText(Boolean euDialogText) {
        this.euDialogText = euDialogText;
    }

    /**
     * Takes a primitive and boxes it, so this field is non-null after any set, though a file
     * written before the field existed still reads it as null.
     */
    public void setIsWaitingForData(boolean isWaitingForData) {
        this.isWaitingForData = isWaitingForData;
    }

    public Boolean getIsWaitingForData() {
        return isWaitingForData;
    }

    public void setIsStraightToRetry(boolean isStraightToRetry) {
        this.isStraightToRetry = isStraightToRetry;
    }

    public Boolean getIsStraightToRetry() {
        return isStraightToRetry;
    }
}
