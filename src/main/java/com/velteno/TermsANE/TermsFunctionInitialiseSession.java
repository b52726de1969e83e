/*
 * Reads the session options passed from ActionScript, falling back to defaults for null arguments,
 * and starts a terms session on the UI thread through the context's wrapper.
 */
package com.velteno.TermsANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class TermsFunctionInitialiseSession implements FREFunction
{
        private static boolean DEFAULT_PRE_COPPA = false;
        private static boolean DEFAULT_IS_CHINA_ONLY = false;
        private static int DEFAULT_COMPLIANCE_LEVEL = 1;

        public static final String LOG_TAG = TermsFunctionInitialiseSession.class.getSimpleName();
        public static final String KEY = "initialiseTermsSession";

        @Override
        public FREObject call(FREContext context, FREObject[] args) {

            try {
                Log.i(LOG_TAG, "Invoked " + KEY);

                // Defaults apply to any argument that arrives as null; for example args {true,
                // anything, null, false} give preCOPPA true, complianceLevel 1 and isChinaOnly
                // false.
                boolean preCOPPA = DEFAULT_PRE_COPPA;
                boolean isChinaOnly = DEFAULT_IS_CHINA_ONLY;
                int complianceLevel = DEFAULT_COMPLIANCE_LEVEL;
                String resourcePackageName = null;
                boolean useCustomSkin = false;

                // Fewer than four arguments throws ArrayIndexOutOfBoundsException, and a value of
                // the wrong type makes getAsBool or getAsInt throw; either lands in the catch
                // below and no session is started.
                FREObject freObj = args[0];
                if(freObj != null) {
                    preCOPPA = freObj.getAsBool();
                }
                else {
                    Log.w(LOG_TAG, "Failed to obtain preCOPPA parameter");
                }

                // args[1] is not read; the custom skin stays disabled
                freObj = args[2];
                if(freObj != null) {
                    complianceLevel = freObj.getAsInt();
                }
                else {
                    Log.w(LOG_TAG, "Failed to obtain compliance level parameter");
                }

                freObj = args[3];
                if(freObj != null) {
                    isChinaOnly = freObj.getAsBool();
                }
                else {
                    Log.w(LOG_TAG, "Failed to obtain isChinaOnly parameter");
                }
                
                TermsContext termsContext = (TermsContext)context;
                TermsWrapper wrapper = termsContext.getTermsWrapper();
                // complianceLevel is used as an ordinal of Terms.TermsComplianceLevel, so it must
                // lie within that enum's range.
                wrapper.initialiseTermsSessionOnUIThread(preCOPPA, useCustomSkin, complianceLevel, isChinaOnly, resourcePackageName);
            }
            catch(Exception e) {
                Log.e(LOG_TAG, "Failed to initialise Terms session: " + e);
            }

            return null;
        }
}
