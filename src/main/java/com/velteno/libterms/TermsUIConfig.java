package com.velteno.libterms;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains several fields.
 * TermsUIConfiguration is best thought of as a bundle of background resource ids to be used in the views and the
 * presents of dialogs related to the term dialog. If a field is null, then the default resource
 * will be used from this libraries repertoire.
 */
public final class TermsUIConfig {

    /**
     * Title colour
     */
    public Integer introTitleColor;

    /**
     * Body text colour
     */
    public Integer introTextColor;

    /**
     * Text colour used for checkbox labels (and some occurrences of body text - depends on whether the option is used.)
     */
    public Integer labelColor;

    /**
     * Link button's (Privacy policy, etc) text colour.
     */
    public Integer linkButtonTextColor;

    /**
     * Text colour of the Accept button
     */
    public Integer acceptButtonTextColor;

    /**
     * @deprecated - MUST NOT USE!
     */
    @Deprecated
    public Integer declineButtonTextColor;

    /**
     * Colour of the EditText when employing EditText screen.
     */
    public Integer ageEditTextColor;

    /**
     * The image fields below hold drawable resource ids. As with the colours, null means the
     * library's own default resource is used.
     */
    public Integer acceptButtonBackgroundImage;

    /**
     * @deprecated - MUST NOT USE!
     */
    @Deprecated
    public Integer declineButtonBackgroundImage;

    public Integer linkButtonBackgroundImage;

    public Integer ageEditTextBackgroundImage;

    public Integer activityBackgroundImage;

    public Integer ageSeekBarTextBackgroundImage;

    public Integer ageSeekBarProgressImage;

    public Integer ageSeekBarThumbImage;

    /**
     *  Text colour of slider
     */
    public Integer ageSeekBarTextColor;

    /**
     * Colour of Link colour within the terms body text
     */
    public Integer linkTextColor;

    /**
     * Utility method
     *
     * @return All 17 members contained in a new ArrayList (may contain null elements).
     *         Most importantly, only a reference is populated into the resulting list.
     */
    public ArrayList<Integer> uiConfigAsArrayList() {
        // The order here is the format uiConfigFromList reads back: index 0 is introTitleColor and
        // index 16 is linkTextColor. The deprecated decline fields keep their slots at 5 and 8 so
        // later indices do not shift. A new field must be added at the same index in both methods,
        // and 17 updated in both.
        final ArrayList<Integer> lTempList = new ArrayList<Integer>(17);
        lTempList.add(introTitleColor);
        lTempList.add(introTextColor);
        lTempList.add(labelColor);
        lTempList.add(linkButtonTextColor);
        lTempList.add(acceptButtonTextColor);
        lTempList.add(declineButtonTextColor);
        lTempList.add(ageEditTextColor);
        lTempList.add(acceptButtonBackgroundImage);
        lTempList.add(declineButtonBackgroundImage);
        lTempList.add(linkButtonBackgroundImage);
        lTempList.add(ageEditTextBackgroundImage);
        lTempList.add(activityBackgroundImage);
        lTempList.add(ageSeekBarTextBackgroundImage);
        lTempList.add(ageSeekBarProgressImage);
        lTempList.add(ageSeekBarThumbImage);
        lTempList.add(ageSeekBarTextColor);
        lTempList.add(linkTextColor);
        return lTempList;
    }

    /**
     * Static utility method to create a TermsUIConfiguration from list containing all 17 member's
     * resource ids (may be null). These elements should be ordered and written exactly as per the uiConfigAsArrayList
     * method.
     *
     * @param arrayList A list of 17 elements, which may contain null
     * @return The UIConfig object
     */
    public static TermsUIConfig uiConfigFromList(final List<Integer> arrayList) {
        // Only a list of exactly 17 elements is accepted. A null list or any other size throws
        // rather than building a partly filled config. Null elements are allowed and leave that
        // field null, which selects the default resource.
        if (arrayList != null && arrayList.size() == 17) {
            final TermsUIConfig lTermsUIConfig = new TermsUIConfig();
            lTermsUIConfig.introTitleColor = arrayList.get(0);
            lTermsUIConfig.introTextColor = arrayList.get(1);
            lTermsUIConfig.labelColor = arrayList.get(2);
            lTermsUIConfig.linkButtonTextColor = arrayList.get(3);
            lTermsUIConfig.acceptButtonTextColor = arrayList.get(4);
            lTermsUIConfig.declineButtonTextColor = arrayList.get(5);
            lTermsUIConfig.ageEditTextColor = arrayList.get(6);
            lTermsUIConfig.acceptButtonBackgroundImage = arrayList.get(7);
            lTermsUIConfig.declineButtonBackgroundImage = arrayList.get(8);
            lTermsUIConfig.linkButtonBackgroundImage = arrayList.get(9);
            lTermsUIConfig.ageEditTextBackgroundImage = arrayList.get(10);
            lTermsUIConfig.activityBackgroundImage = arrayList.get(11);
            lTermsUIConfig.ageSeekBarTextBackgroundImage = arrayList.get(12);
            lTermsUIConfig.ageSeekBarProgressImage = arrayList.get(13);
            lTermsUIConfig.ageSeekBarThumbImage = arrayList.get(14);
            lTermsUIConfig.ageSeekBarTextColor = arrayList.get(15);
            lTermsUIConfig.linkTextColor = arrayList.get(16);
            return lTermsUIConfig;
        } else {
            throw new IllegalArgumentException("Incorrect arrayList supplied");
        }
    }
}
