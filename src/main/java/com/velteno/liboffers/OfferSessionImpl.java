/*
 * Implements the public OfferSession API as a checked wrapper around an OfferPrivateSession that
 * does the real work. The private session comes lazily from the static getInstance_(Context) of
 * the class OfferPrivateSession_, loaded by reflection with the context saved by the constructor,
 * and is cached in a field. The constructor validates its arguments and initialises that session.
 * Public methods log the call and delegate, and most of them catch and log any Throwable. After
 * closeSession clears both fields, any lookup of the private session fails with the factory's
 * IllegalStateException.
 */
package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;

/**
 * Offers lib impl for public API.
 */
public class OfferSessionImpl implements OfferSession{

    /**
     * Read by createPrivateSession. closeSession sets it to null, which makes later session
     * lookups throw.
     */
    private Context context = null;
    
    /**
     * Filled on first use by getPrivateSession and reset to null by closeSession.
     */
    private OfferPrivateSession privateSession = null;
    
    // ----------------------------------------------------------------------------------- //
    
    OfferSessionImpl(final OfferSessionListener listener, final String gameCode, final StoreType store,
    		final Context context) throws IllegalArgumentException {
    	
    	// Logging runs before validation, so a null store throws NullPointerException from
    	// toString here, before the checks below.
    	OffersLog.publicAPI("Offers", "initialiseSession [listener " + listener + "][theme " + gameCode
    			+ "][app " + DeviceUtils.getApplicationName(context) + "][store " + store.toString() + "]");
    	
    	// Stored first because getPrivateSession needs it during init below.
    	this.context = context;
    	
        if(listener == null){
        	throw new IllegalArgumentException("Offers Error: invalid listener specified");
        }
        
        if(gameCode == null){
        	throw new IllegalArgumentException("Offers Error: invalid theme specified");
        }
        
        if(gameCode.isEmpty()){
        	throw new IllegalArgumentException("Offers Error: empty theme specified");
        }
        
		// A Throwable from init is logged and followed by annotationsClosedown, and is not thrown
		// to the caller.
		try {
			getPrivateSession().init(listener, gameCode, store);
		} catch (Throwable t) {
			OffersLog.e("Offers", "Error: " + t);
			t.printStackTrace();

			// If the failure came from creating the session, privateSession is still null, so this
			// retries the reflective lookup and that IllegalStateException escapes the
			// constructor.
			getPrivateSession().annotationsClosedown();
		}
    }
    
    /**
     * Returns the cached session or creates one. With no context it throws IllegalStateException.
     */
    private OfferPrivateSession getPrivateSession(){
    	if(privateSession == null){
    		privateSession = createPrivateSession();
    	}
    	return privateSession;
    	
    }
    
    /**
     * Each of the four reflective failures is rethrown as IllegalStateException with the original
     * as cause.
     */
    private OfferPrivateSession createPrivateSession(){
    	try {
			if (context == null) {
				throw new IllegalStateException("Offers Error: No static context set yet");
			}
			Class<?> cls = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");
			java.lang.reflect.Method method = cls.getMethod("getInstance_", new Class[] { Context.class });

			// The receiver is null because getInstance_ is invoked as a static method.
			return (OfferPrivateSession) method.invoke(null, context);

		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Offers Error: Unable to get the private session class", e);

		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Offers Error: Unable to get the getInstance() method", e);

		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Offers Error: Unable to call method", e);

		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Offers Error: Unable to call method", e);

		}
    	
    }

    // ----------------------------------------------------------------------------------- //
    // --- Public API (To be called) --- //

    public void activateUIOverActivity(final Activity activity, final OffersCorner corner, final OffersFrameInterval frameInterval) 
            throws IllegalArgumentException {
    	
    	OffersLog.publicAPI("Offers", "activateUIOverActivity [" + activity + "][" + corner + "][" + frameInterval + "]");
    	
    	if(activity == null){
        	throw new IllegalArgumentException("Offers Error: invalid activity specified");
        }
    	
        // This check sits outside the try, so failing to obtain the session throws to the caller,
        // while an active UI just returns without error.
        if(getPrivateSession().isUIActive()) {
            // UI already active
        	OffersLog.publicAPI("Offers", "Offer UI already active");
            return;
        }
        
        try {
			getPrivateSession().activateUIOverActivity(activity, corner, frameInterval);
		} catch (Throwable t) {
			OffersLog.e("Offers", "Error: " + t);
			t.printStackTrace();
		}
    }

    public void closeSession() {
        OffersLog.publicAPI("Offers", "closeSession");
        try {
            getPrivateSession().closeSession();
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error: " + t);
            t.printStackTrace();
        } finally {
            // finally runs even when closeSession() threw, so teardown and clearing of both fields
            // always happen. Later lifecycle calls, deactivateUI and a repeated closeSession only
            // log the resulting IllegalStateException, but activateUIOverActivity throws it.
            if (privateSession != null) {
                privateSession.annotationsClosedown();
            }
            context = null;
            privateSession = null;
        }
    }
    
    public void deactivateUI() {
        OffersLog.publicAPI("Offers", "deactivateUI");
        try {
            // When no UI is active this returns early and skips the private deactivateUI call.
            if(!getPrivateSession().isUIActive()){
            	OffersLog.publicAPI("Offers", "Offer UI is not active");
                return;
            }
            getPrivateSession().deactivateUI(false);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error: " + t);
            t.printStackTrace();
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    	OffersLog.publicAPI("Offers", "onConfigurationChanged");
        try {
            getPrivateSession().onConfigurationChanged(activity, newConfig);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Like setUpdateMethod, this has no try, so any exception from the private session reaches the
     * caller.
     */
    public void setFrameInterval(OffersFrameInterval frameInterval) {
        OffersLog.publicAPI("Offers", "setFrameInterval [" + frameInterval + "]");
        getPrivateSession().setFrameInterval(frameInterval);
    }

    public void setUpdateMethod(OffersUpdateMethod updateMethod) {
        OffersLog.publicAPI("Offers", "setUpdateMethod [" + updateMethod + "]");
        getPrivateSession().setUpdateMethod(updateMethod);
    }

    /**
     * Exceptions from the lifecycle forwarders are logged and swallowed, so the host activity's
     * callback carries on.
     */
    public void onPause() {
        OffersLog.publicAPI("Offers", "onPause");
        try {
            getPrivateSession().onPause();
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error: " + t);
            t.printStackTrace();
        }
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    	OffersLog.publicAPI("Offers", "onRestoreInstanceState");
        try {
            getPrivateSession().onRestoreInstanceState(activity, savedInstanceState);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error: " + t);
            t.printStackTrace();
        }
    }

    public void onResume() {
        OffersLog.publicAPI("Offers", "onResume");
        try {
            getPrivateSession().onResume();
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error: " + t);
            t.printStackTrace();
        }
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.publicAPI("Offers", "onSaveInstanceState");
        try {
            getPrivateSession().onSaveInstanceState(activity, outState);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error: " + t);
            t.printStackTrace();
        }
    }

}
