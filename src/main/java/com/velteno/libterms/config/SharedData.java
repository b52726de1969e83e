/*
 * Keeps the library's persisted client state in one StoredConfig object and moves it between
 * memory and an app-private file using Java object serialization. A caller builds a SharedData
 * with a Context, calls loadStoredConfig once, reads and changes values through the getters and
 * setters, then calls saveStoredConfig to write them back. Changes stay in memory until
 * saveStoredConfig runs. The static read and write helpers are synchronized on the class, so file
 * access from every SharedData instance in the process is serialized.
 */
package com.velteno.libterms.config;

import android.content.Context;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Wrapper for storing/retrieving client settings. {@link #loadStoredConfig()} must be called before the other
 * methods work. If no data is found, {@link #setToDefaults()} is applied, which places new default values in the data.
 */
public class SharedData {
    /**
     * Used as the tag for every log call in this class.
     */
    private static final String logTag = SharedData.class.getSimpleName();

    private final Context context;
    /**
     * When true, each instance works on its own randomly named file, so tests do not read or
     * overwrite the real settings file.
     */
    private final boolean useTestFile;

    /**
     * Null until loadStoredConfig runs, so any getter or setter other than saveStoredConfig throws
     * a NullPointerException before then.
     */
    private StoredConfig config;
    private String testFileName;

    public SharedData(final Context context) {
        this(context, false);
    }

    public SharedData(final Context context,
               final boolean useTestFile) {
        if (context == null) throw new IllegalArgumentException("No context supplied");
        this.context = context;
        this.useTestFile = useTestFile;
    }

    private String getFileName() {
        if (useTestFile) {
            // The random suffix is chosen on first use and then reused, so one test instance loads
            // and saves the same file every time.
            if (testFileName == null) testFileName = "Velteno-SharedData-" + new Random().nextInt();
            return testFileName;
        }
        else return "Velteno-SharedData";
    }

    /**
     * Returns null, never throwing, when the file is missing, cannot be opened or holds bytes that
     * do not deserialize into a StoredConfig.
     */
    private static synchronized StoredConfig readStoredConfig(
            final Context context,
            final String fileName
    ) {
        StoredConfig returnValue = null;
        ObjectInputStream objIn = null;
        FileInputStream inFile = null;

        try {
            inFile = context.getApplicationContext().openFileInput(fileName);
            objIn = new ObjectInputStream(inFile);
            returnValue = (StoredConfig) objIn.readObject();
        } catch (FileNotFoundException e) {
            Log.d(logTag, "Shared data file not found");
        } catch (Throwable e) {
            // Don't crash the application if something is wrong with the file.
            Log.w(logTag, e);
        } finally {
            // Closing the object stream also closes the file stream beneath it; the file stream is
            // closed by hand only when the ObjectInputStream constructor failed after the file was
            // opened.
            if (objIn != null) {
                try {
                    objIn.close();
                } catch (Throwable ignored) {
                    Log.w(logTag, ignored);
                }
            } else if (inFile != null) {
                try {
                    inFile.close();
                } catch (Throwable ignored) {
                    Log.w(logTag, ignored);
                }
            }
        }

        return returnValue;
    }

    private static synchronized void writeStoredConfig(final Context context,
                                                       final String fileName,
                                                       final StoredConfig configToRestore) {
        FileOutputStream outFile;
        ObjectOutputStream objOut = null;

        try {
            // MODE_PRIVATE replaces any earlier contents, so each save writes the whole object
            // again instead of appending to the file.
            outFile = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            objOut = new ObjectOutputStream(outFile);
            objOut.writeObject(configToRestore);
            outFile.getFD().sync();
        } catch (IOException e) {
            Log.w(logTag, e);
        } finally {
            if (objOut != null) {
                try {
                    objOut.close();
                } catch (Throwable ignored) {
                    Log.w(logTag, ignored);
                }
            }
        }
    }

    /**
     * Retrieves shared data. Must be called before using the other methods in this class
     */
    public void loadStoredConfig() {
        config = readStoredConfig(context, getFileName());
        if (config == null) {
            // setToDefaults replaces this object with its own new StoredConfig, and the defaults
            // are not written to disk until saveStoredConfig is called.
            config = new StoredConfig();
            setToDefaults();
        }
    }

    /**
     * Saves shared data. Must be called after any changes to the data are made
     */
    public void saveStoredConfig() {
        // Saving before any load does nothing, so no file is created with a null object in it.
        if (config == null) return;
        writeStoredConfig(context, this.getFileName(), config);
    }

    /**
     * Fields not named here, such as the last-checked date, the compliance level and the resource
     * package name, are left null, and isWaitingForData starts as true.
     */
    public void setToDefaults() {
        config = new StoredConfig();
        config.setCountryCode((String) null);
        config.setVersionUserAccepted(0);
        config.setHasAcceptedOnFirstRun(false);
        config.setReacceptIsPending(false);
        config.setAgeOfUserOnAccept(0);
        config.setLastTermsConfig((TermsConfig) null);
        config.setEuDialogText(false);
        config.setIsWaitingForData(true);
        config.setIsStraightToRetry(false);
        config.setAgeGateRequired(false);
    }

    public String getCountryCode() {
        return config.getCountryCode();
    }

    public void setCountryCode(final String countryCode) {
        config.setCountryCode(countryCode);
    }

    public Integer getVersionUserAccepted() {
        return config.getVersionUserAccepted();
    }

    public void setVersionUserAccepted(final Integer currentVersion) {
        config.setVersionUserAccepted(currentVersion);
    }

    public Boolean getHasAcceptedOnFirstRun() {
        return config.getHasAcceptedOnFirstRun();
    }

    public void setHasAcceptedOnFirstRun(final Boolean hasAcceptedOnFirstRun) {
        config.setHasAcceptedOnFirstRun(hasAcceptedOnFirstRun);
    }

    public Boolean getReacceptIsPending() {
        return config.getReacceptIsPending();
    }

    public void setReacceptIsPending(final Boolean reacceptIsPending) {
        config.setReacceptIsPending(reacceptIsPending);
    }

    public Integer getAgeOfUserOnAccept() {
        return config.getAgeOfUserOnAccept();
    }

    public void setAgeOfUserOnAccept(final Integer ageOfUserOnAccept) {
        config.setAgeOfUserOnAccept(ageOfUserOnAccept);
    }

    public TermsConfig getLastTermsConfig() {
        return config.getLastTermsConfig();
    }

    public void setLastTermsConfig(final TermsConfig lastTermsConfig) {
        config.setLastTermsConfig(lastTermsConfig);
    }

    /**
     * Retrieves how many milliseconds since the last network check for data.
     *
     * @return Will return -1 if not retrievable
     */
    public long getMillisSinceLastCheckedDate() {
        // Example: a stored date of 1,000 ms and a current time of 61,000 ms give 60,000; if the
        // stored date is ahead of the device clock the result is negative.
        final Date lLastSaveDate = config.getDateLastCheckedDate();
        if (lLastSaveDate == null) {
            return -1;
        }

        final Date lCurrentDate = new Date();
        return lCurrentDate.getTime() - lLastSaveDate.getTime();
    }

    public Date getDateLastCheckedDate() {
        return config.getDateLastCheckedDate();
    }

    public void setDateLastCheckedDate(final Date dateLastCheckedDate) {
        config.setDateLastCheckedDate(dateLastCheckedDate);
    }

    public Boolean getTermAcceptanceRequired() {
        return config.getTermAcceptanceRequired();
    }

    public void setTermAcceptanceRequired(final Boolean termAcceptanceRequired) {
        config.setTermAcceptanceRequired(termAcceptanceRequired);
    }

    public Boolean getAgeGateRequired() {
        // A null stored value, for example from a file written before this field was ever set, is
        // read as false.
        return (config.getAgeGateRequired() != null) ? config.getAgeGateRequired() : false;
    }

    public void setAgeGateRequired(final Boolean ageGateRequired) {
        config.setAgeGateRequired(ageGateRequired);
    }

    public Boolean getCanPassUnderAge() {
        // Unlike getAgeGateRequired and getEuDialogText, this and most other Boolean getters can
        // return null, so callers that unbox them must check for null first.
        return config.getCanPassUnderAge();
    }

    public void setCanPassUnderAge(final Boolean canPassUnderAge) {
        config.setCanPassUnderAge(canPassUnderAge);
    }

    public Terms.TermsComplianceLevel getPreviousTermsComplianceLevel() {
        return config.getPreviousTermsComplianceLevel();
    }

    public void setPreviousTermsComplianceLevel(final Terms.TermsComplianceLevel previousTermsComplianceLevel) {
        config.setPreviousTermsComplianceLevel(previousTermsComplianceLevel);
    }

    public String getResourcePackageName() {
        return config.getResourcePackageName();
    }

    public void setResourcePackageName(final String resourcePackageName) {
        config.setResourcePackageName(resourcePackageName);
    }

    public Boolean getGappAdvisoryRequired() {
        return config.getGappAdvisoryRequired();
    }

    public void setGappAdvisoryRequired(final Boolean gappAdvisoryRequired) {
        config.setGappAdvisoryRequired(gappAdvisoryRequired);
    }

    public String getResourcePackageNameOrDefault() {
        if (config.getResourcePackageName() != null) {
            return config.getResourcePackageName();
        } else {
            // Falls back to the host app's own package name when no resource package was stored.
            return context.getPackageName();
        }
    }

    /**
     * Will not return null. Defaults to false.
     */
    public Boolean getEuDialogText() {
        return config.getEuDialogText() != null ? config.getEuDialogText() : Boolean.FALSE;
    }

    public void setEuDialogText(final Boolean euDialogText) {
        config.setEuDialogText(euDialogText);
    }

    public String getLocaleCountryCode() {
        String countryCode = null;
        // Each step that could be null is checked, so the method returns null instead of throwing
        // when the configuration or its locale is missing.
        if (null != context && context.getResources() != null && context.getResources().getConfiguration() != null &&
                context.getResources().getConfiguration().locale != null) {
            final Locale lLocale = context.getResources().getConfiguration().locale;
            return lLocale.getCountry();
        }

        return countryCode;
    }

    public void setIsWaitingForData(final boolean isWaitingForData) {
        config.setIsWaitingForData(isWaitingForData);
    }

    public Boolean getIsWaitingForData() {
        return config.getIsWaitingForData();
    }

    public void setIsStraightToRetry(final boolean isStraightToRetry) {
        config.setIsStraightToRetry(isStraightToRetry);
    }

    public Boolean getIsStraightToRetry() {
        return config.getIsStraightToRetry();
    }
}
