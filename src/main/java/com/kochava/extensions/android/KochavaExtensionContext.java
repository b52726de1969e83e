/*
 * Bridges Adobe AIR native-extension calls from ActionScript to the Kochava tracker. getFunctions
 * maps each AS3 function name to an inner FREFunction. Each wrapper unpacks FREObject arguments,
 * calls the matching ffi method, and either wraps the result as an FREObject or returns null,
 * logging any exception instead of throwing it. ffiConfigure must run first: it builds a settings
 * map from a hint JSON string, creates the Feature stored in kTracker, and stores this context in
 * the static freContext. Attribution results arrive later on LinkHandler, which forwards them to
 * AS3 as a status event.
 */
package com.kochava.extensions.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.kochava.android.tracker.Feature;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KochavaExtensionContext extends FREContext {
	
	// Used for Android logging
	public static final String TAG = "[KochavaEx]";
	
	// Used to send attribution data
	public static final String CAPS_ATTRIBUTION_EVENT_TYPE = "ATTRIBUTION_EVENT_TYPE";
	
	// Set when the tracker is configured
	public Context activity = null;
			
	// Used to generate callback to the AS3 code
	public static FREContext freContext;
			
	// Kochava Feature instance
	private Feature kTracker;

	/**
	 * Nothing is set up here; activity, freContext and kTracker stay unset until ffiConfigure
	 * runs.
	 */
	KochavaExtensionContext(){}
		
    /*
	 * Extension specific methods for AS3
	 */
	/*
	 * registers the handler that receives the attribution data
	 */
	private void SetAttributionHandler(){
		// The handler holds this context only through a WeakReference, so the static registration
		// on Feature does not keep a disposed context reachable.
		LinkHandler cHandler = new LinkHandler(this);
		Log.d(TAG, "setting attribution Handler");
		// The registration is static on Feature, so it applies tracker-wide; ffiConfigure calls
		// this only when retrieveAttribution is true.
		Feature.setAttributionHandler(cHandler);
	}
	
	/*
	 * 
	 * private class for async attribution data return
	 * 
	 */
    private static final class LinkHandler extends Handler
    {
        /**
         * Weak so a pending attribution message cannot keep the extension context alive; get()
         * returns null once it has been collected.
         */
        private final WeakReference<KochavaExtensionContext> context;

        LinkHandler(KochavaExtensionContext context) {
        	this.context = new WeakReference<KochavaExtensionContext>(context);
        	Log.d(TAG, "LinkHandler created");
        }

        /**
         * Runs on the looper of the thread that created the handler, which is the thread that ran
         * ffiConfigure.
         */
        public void handleMessage(Message msg) {
        	KochavaExtensionContext context = null;
        	
        	Log.d(TAG, "OnLinkHandler callback - msg" + msg);

            context = this.context.get();
            try 
			{
				// When the weak reference has been cleared, the attribution data is dropped and
				// only logged.
				if (context != null) {
	            	// msg contains the attribution data in serialized form
					String data = msg.getData().getString("attribution_data");
					Log.d(TAG, "trying to fire Attribution callback: " + data);
					
					// The event code is ATTRIBUTION_EVENT_TYPE and the level is the raw serialized
					// attribution string, so the AS3 listener reads the data from the StatusEvent
					// level.
					context.dispatchStatusEventAsync(CAPS_ATTRIBUTION_EVENT_TYPE, data);
					Log.d(TAG, "fired Attribution callback");
					
				
				}
				else {
					Log.d(TAG, "Extension Context reference has leaked.");
				}
            }
            catch (Exception exp) {
            	// Failures are swallowed here so an exception never escapes into the Handler
            	// dispatch loop.
            	Log.d(TAG, "Error in attribution callback send: " + exp.toString());
            }
            
 
        }
    };

	
    // HELPERS
	/*
	 * Generic function to encode a key:value pair dictionary from two FREArrays.
	 */
	static Map<String, String> encodeDictionaryPairs( FREArray keyPairs, FREArray valuePairs )
	{
		// Take in two dictionarys make into one:
		// Create a hash map
		HashMap<String,String> hashMap = new HashMap<String,String>();
		try {
			// Keys and values are paired by index, and a repeated key keeps its last value. If
			// valuePairs is shorter, getObjectAt throws, the loop stops, and the pairs added so
			// far are still returned; for example, keys [a,b,c] with values [1,2] give {a=1, b=2}.
			for(int i = 0; i < keyPairs.getLength(); i++) 
			{         
				hashMap.put(keyPairs.getObjectAt(i).getAsString(),  valuePairs.getObjectAt(i).getAsString());      
		    }
		} catch (Exception exception){
			Log.e(TAG, exception.getMessage());
		}
		
		return hashMap;
	}
	
	//
	// Main lifecycle implementation
	//
	@Override
	public void dispose() {
		// Only activity is cleared; kTracker and the static freContext keep their references.
		activity = null;
	}
	
	//
	// Implementations of the functionality behind the FRE Extension
	//
	public boolean ffiConfigure(String hintJson) {
		Log.d(TAG, "input JSON:");
		Log.d(TAG, hintJson);
		
		// ffiIsKochavaAvailable is constant true, so this early return is never taken.
		if (!ffiIsKochavaAvailable()) {
			return false;
        }
        
		// Store the application context
		activity = getActivity();
		
		// Store a copy of the FREContext for callbacks
		freContext = this;
		
		// Values keep their JSON types (Boolean, String, nested objects), so the map is typed
		// Object before it is handed to the Feature constructor.
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
        JSONObject json = null;

        try {
            // On malformed JSON the method returns false after activity and freContext are already
            // set, but no tracker is created, so kTracker keeps its previous value.
            json = new JSONObject(hintJson);
        } catch (JSONException exception) {
            return false;
        }

        Iterator<String> keys = json.keys();
        
        // Iterate over the hint JSON and function argument for configure
        // and fill in the settings hashmap.

        while (keys.hasNext()) {
            String key = keys.next();
            // opt gives Java null only for a missing key; a JSON null arrives as JSONObject.NULL
            // and is copied through.
            Object value = json.opt(key);
            if (value == null) {
                continue;
            }

            // Generally, skip over key for which a different API key should be used:
            if ("iOSAppGUIDString".equalsIgnoreCase(key)
                    || "androidAppGUIDString".equalsIgnoreCase(key)
                    || "kindleAppGUIDString".equalsIgnoreCase(key)
                    || "retrieveAttribution".equalsIgnoreCase(key)
                    || "logLevelEnum".equalsIgnoreCase(key)
                    || "limitAdTracking".equalsIgnoreCase(key)
                    || "identityLink".equalsIgnoreCase(key)
                    || "versionExtension".equalsIgnoreCase(key)
                    || "trackerHostname".equalsIgnoreCase(key)) {
                // These keys are translated into tracker settings below, so they are not copied
                // under their own names. Any other key is copied verbatim; for example,
                // {"foo":1,"logLevelEnum":"NONE"} yields foo=1 here and debug=false below.
                continue;
            }
            else {
                hashmap.put(key, value);
            }
        }

        // Add platform specific app id value.
        String appGuid = json.optString("androidAppGUIDString");
        // optString returns an empty string for a missing key, so the isEmpty check is what
        // detects absence.
        if (appGuid != null && !appGuid.isEmpty()) {
            hashmap.put(Feature.INPUTITEMS.KOCHAVA_APP_ID, appGuid);
        }

        // On a device that isKindleDevice reports as a Kindle, a non-empty kindleAppGUIDString
        // overrides the Android app id set just above.
        if (isKindleDevice()) {
            appGuid = json.optString("kindleAppGUIDString");
            if (appGuid != null && !appGuid.isEmpty()) {
                hashmap.put(Feature.INPUTITEMS.KOCHAVA_APP_ID, appGuid);
            }
        }

        // The tracker always gets an explicit request_attribution flag, defaulting to false.
        hashmap.put("request_attribution", json.optBoolean("retrieveAttribution", false));
        if (json.optBoolean("retrieveAttribution", false)) {
            // Turn on Attribution callback with the settings
            SetAttributionHandler();
        }

        // Log levels map as follows: NONE gives debug=false; TRACE gives debug and internal_debug
        // true; any other value, including the default INFO, gives debug=true.
        String logLevel = json.optString("logLevelEnum", "INFO");

        if ("NONE".equalsIgnoreCase(logLevel)) {
            hashmap.put("debug", false);
        }
        else if ("TRACE".equalsIgnoreCase(logLevel)) {
            hashmap.put("debug", true);
            hashmap.put("internal_debug", true);
        }
        else {
            hashmap.put("debug", true);
        }

        // Defaults to false when limitAdTracking is absent or not boolean-like.
        hashmap.put("app_limit_tracking", json.optBoolean("limitAdTracking", false));

        String linkItems = json.optString("identityLink");
        // The parse below decides whether an identity link is set: any text that does not parse as
        // a JSON object, including an absent key, throws, and identity_link is left out of the
        // settings.
        if (linkItems != null) {
            try {
                JSONObject linkItemsJson = new JSONObject(linkItems);
                Map<String, String> identityMap = new HashMap<String, String>();

                Iterator<String> linkKeys = linkItemsJson.keys();
                while (linkKeys.hasNext()) {
                    String linkKey = linkKeys.next();
                    // Each value is converted to its string form, so numbers and booleans in the
                    // link object become strings.
                    String linkValue = linkItemsJson.optString(linkKey);
                    if (linkValue != null) {
                        identityMap.put(linkKey, linkValue);
                    }
                }

                hashmap.put("identity_link", identityMap);
            }
            catch (JSONException e) {
                // Do nothing for identity link data.
            }
        }

        // Absent versionExtension is sent as an empty string.
        hashmap.put("version_extension", json.optString("versionExtension"));
        // Set on every configure; in this class, sessions are started and ended only through
        // ffiOnActivated and ffiOnDeactivated.
        hashmap.put("override_automatic_sessions", true);
        
		// Every successful call replaces kTracker, so calling ffiConfigure again drops the earlier
		// instance from this context.
		kTracker = new Feature(activity, hashmap);

		return true;
	}

	// if android checks always true
	public boolean ffiIsKochavaAvailable() {
		// A constant answer for this platform.
		return true;
	}
	
    //***************
	// AS3 Methods
	/**
	 * Sets value of Limit App Tracking.
	 */
	public void ffiSetAppLimitAdTracking(boolean value)
	{
		Log.d(TAG, "Set limitAdTracking to: " + value);
		// Requires a prior successful ffiConfigure; with kTracker null this throws, and
		// KCSetAppLimitAdTracking logs the exception.
		kTracker.setAppLimitTracking(value);
	}
	
	/**
	 * Send the deep link.
	 */
	public void ffiSendDeepLink(String deepLink)
	{
		Log.d(TAG, "Deep link event: " + deepLink);
		// Like the other event calls, this depends on kTracker having been created by
		// ffiConfigure.
		kTracker.deepLinkEvent(deepLink);
	}
	
	/**
	 * Gets the KochavaDeviceId.
	 */

	public String ffiGetDeviceId(){

		Log.d(TAG, "Get KochavaDeviceId");
		
		// A static call, so it works even before ffiConfigure.
		return Feature.getKochavaDeviceId();
	}
	
	public void ffiOnActivated()
	{
		// On Activated
		Log.d(TAG, "ffiOnActivated: Kochava activated->session");
		// The null guard turns activation before configure into a no-op, unlike the event methods.
		if (kTracker != null) {
			kTracker.startSession();
		}
	}
	
	public void ffiOnDeactivated()
	{
		// On Deactivated
		Log.d(TAG, "ffiOnDeactivated: Kochava deactivated->session");
		if (kTracker != null) {
			kTracker.endSession();
		}
	}
	
	public void ffiSendEventWithInfoString(String eventData, String eventJson){
		Log.d(TAG,"Sending event with info string: " + eventData);

		// The JSON string is passed through unparsed; validating it is left to the tracker.
		kTracker.event(eventData, eventJson);
	}
	
	public void ffiSendEventWithInfoDictionary(String name, String eventJson){
		Log.d(TAG,"Sending event with info dictionary: " + eventJson);

		kTracker.event(name, eventJson);	
	}
	
	public void ffiSendEventGooglePlayReceipt(String productId, String currencyCode, String price, String receipt)
	{
		Log.d(TAG,"Sending event with receipt string: " + productId);
		
		HashMap<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("purchaseData", price);
		infoMap.put("dataSignature", receipt);
		
		// The product id and currency code go through unchanged, with the map built above as the
		// extra info.
		kTracker.eventWithReceipt(productId, currencyCode, infoMap);
	}
	
	public void ffiSendIdentityLink(Map<String, String> identityLinks) {
            
        Log.d(TAG, "ffiSendIdentityLink: Linking identity request...");
            
        // The map comes from KCSendIdentityLink, already flattened to string values.
        kTracker.linkIdentity(identityLinks);
    }

	public String ffiGetAttribution() {
        Log.d(TAG, "Getting attribution data");
        // Static, like the device id, so it reads through Feature rather than through kTracker.
        return Feature.getAttributionData();
    }
	
	//	Method Maps
	public Map<String, FREFunction> getFunctions() {
		// The keys must match the names the AS3 side passes to call; a fresh map and wrapper set
		// are built on every call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		functionMap.put("ffiConfigure", new KCConfigure());
		functionMap.put("ffiSendIdentityLink", new KCSendIdentityLink());
        functionMap.put("ffiGetAttribution", new KCGetAttribution());
		functionMap.put("ffiSetAppLimitAdTracking", new KCSetAppLimitAdTracking());
		functionMap.put("ffiSendDeepLink", new KCSendDeepLink());
		functionMap.put("ffiGetDeviceId", new KCDeviceId());
		functionMap.put("ffiOnActivated", new KCOnActivated());
		functionMap.put("ffiOnDeactivated", new KCOnDeactivated());
		functionMap.put("ffiIsAndroid", new KCIsAndroid());
		functionMap.put("ffiIsKochavaAvailable", new KCIsKochavaAvailable());
		functionMap.put("ffiSendEventWithInfoString", new KCSendEventWithInfoString());
		functionMap.put("ffiSendEventWithInfoDictionary", new KCSendEventWithInfoDictionary());
		functionMap.put("ffiSendEventGooglePlayReceipt", new KCSendEventGooglePlayReceipt());

        return functionMap;
	}
		
	private class KCSetAppLimitAdTracking implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{		
			try {
				// A missing or non-boolean argument throws, and the exception is logged; AS3
				// always gets null back.
				boolean value = params[0].getAsBool();
				ffiSetAppLimitAdTracking(value);
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return null;
		}
	}
	
	private class KCSendIdentityLink implements FREFunction {

        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                String value = args[0].getAsString();
                // Expects a JSON object string; for example, {"email":"x","n":5} becomes the map
                // email=x, n=5.
                JSONObject json = new JSONObject(value);

                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> jsonKeys = json.keys();

                while (jsonKeys.hasNext()) {
                    String key = (String) jsonKeys.next();
                    String val = json.optString(key);
                    if (val != null) {
                        map.put(key, val);
                    }
                }
                // Exceptions are logged rather than thrown, so a malformed argument simply results
                // in no identity link being sent.
                ffiSendIdentityLink(map);
            } catch (Exception exception) {
                Log.e(TAG, exception.getMessage());
            }
            return null;
        }
	}

	private class KCSendDeepLink implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{		
			try {
				String value = params[0].getAsString();
				ffiSendDeepLink(value);
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return null;
		}
	}
	
	private class KCDeviceId implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{		
			// Called outside the try block, so an exception from the tracker here is not caught by
			// this wrapper.
			String deviceId = ffiGetDeviceId();
			FREObject retVal = null;
			
			try {
				// If wrapping fails, retVal stays null and AS3 receives null instead of a string.
				retVal = FREObject.newObject(deviceId);
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return retVal;
		}
	}

	private class KCGetAttribution implements FREFunction {
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            // Like the device id, this is called outside the try block; only the FREObject
            // wrapping is guarded.
            String Ext_ResponseAttrib = ffiGetAttribution();
            FREObject retVal = null;
            try {
                retVal = FREObject.newObject(Ext_ResponseAttrib);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return retVal;
        }
    }

	private class KCOnActivated implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{		
			try {
				ffiOnActivated();	
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return null;
		}
	}
	
	private class KCOnDeactivated implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{		
			try {
				ffiOnDeactivated();
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return null;
		}
	}
	
	private class KCIsAndroid implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{			
			FREObject retVal = null;
			
			try {
				// Always reports true on this Android implementation; null is returned only if
				// creating the FREObject fails.
				retVal = FREObject.newObject(true);
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return retVal;
		}
	}

    public Boolean isKindleDevice() {
        // Detect a Kindle by the http user agent flags
        try {
            // The http.agent system property holds the runtime's default HTTP user agent, which
            // may be null.
            String agent = System.getProperty("http.agent");
            if (agent != null) {
                String lcAgent = agent.toLowerCase();
                // The check is case-insensitive because it runs on the lowercased agent, and any
                // one of the three markers is enough.
                if (lcAgent.contains("kff") ||
                        lcAgent.contains("kindle") ||
                        lcAgent.contains("silk")) {
                    return true;
                }
            }

            // Detect a Kindle by the device features and configuration.
            if (Build.MANUFACTURER != null) {
                // The fallback needs both a manufacturer match and a model containing one of the
                // two markers.
                if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL != null) {
                    if (Build.MODEL.toLowerCase().contains("kindle")
                            || Build.MODEL.toLowerCase().contains("kff")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure falls through to false, so detection errors are treated as not a Kindle.
            Log.e(TAG, e.getMessage());
        }
        return false;
    }
  
	
	private class KCIsKochavaAvailable implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{		
			// Called outside the try block; only the FREObject conversion is guarded.
			boolean retBool = ffiIsKochavaAvailable();
			FREObject retVal = null;
			
			try {
				Log.d(TAG, "trying to return 'isAvailable', =" + retBool);
				
				retVal = FREObject.newObject(retBool);
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return retVal;
		}
	}
	
	private class KCConfigure implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{				
			FREObject retVal = null;
			
			try {
				// The single argument is the hint JSON string that ffiConfigure parses.
				String hintJson = params[0].getAsString();	
				
				boolean retBool = ffiConfigure(hintJson);			
				// AS3 receives true or false from ffiConfigure, or null if an exception was
				// logged.
				retVal = FREObject.newObject(retBool);
			} catch (Exception exception) {
				Log.e(TAG, exception.getMessage());
			}
			
			return retVal;
		}
	}
	
	private class KCSendEventWithInfoString implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{	
			try {
				String eventData = params[0].getAsString();	

				// The second argument is the event's JSON payload, passed through as a string.
				String eventJson = params[1].getAsString();

				ffiSendEventWithInfoString(eventData,eventJson);	
				
			} catch (Exception exception) {
				Log.e(TAG, exception.toString());
			}
			
			return null;
		}
	}
	
	private class KCSendEventWithInfoDictionary implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{	
			try {
				String name = params[0].getAsString();
				
				// The name comes first and the JSON data second, matching
				// ffiSendEventWithInfoDictionary.
				String eventData = params[1].getAsString();

				ffiSendEventWithInfoDictionary(name,eventData);	
				
			} catch (Exception exception) {
				Log.e(TAG, exception.toString());
			}
			
			return null;
		}
	}
	
	private class KCSendEventGooglePlayReceipt implements FREFunction {
		public FREObject call(FREContext context, FREObject[] params) 
		{	
			try {
				String productName = params[0].getAsString();
				
				String currencyCode = params[1].getAsString();
				
				String price = params[2].getAsString();
				
				String receipt = params[3].getAsString();
				
				// Four positional string arguments are required; fewer arguments throw before the
				// tracker is called.
				ffiSendEventGooglePlayReceipt(productName,currencyCode,price,receipt);	
				
			} catch (Exception exception) {
				Log.e(TAG, exception.toString());
			}
			
			return null;
		}
	}
}
