/*
 * Public offers session that validates its arguments and forwards every call to a private session
 * object, which is loaded by reflection on first use and then cached. The constructor stores the
 * context, checks the listener and theme, and initialises the private session. Each lifecycle and
 * UI method logs the call, delegates, and catches any Throwable so that failures are logged rather
 * than passed to the host app. closeSession clears both the context and the cached delegate. Any
 * later call then fails in getPrivateSession with IllegalStateException, which escapes only from
 * activateUIOverActivity and deactivateUI, because their isUIActive check sits outside the try.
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
import java.lang.reflect.Method;

public class OfferSessionImpl implements OfferSession {

	// set by ctor, required for all subsequent method calls
	private Context context = null;
	
	// private session class responsible for most of the methods
	// lazy accessor to ensure CodeGen'ed version is instantiated after first call to ctor
	private OfferPrivateSession privateSession = null;
	
	OfferSessionImpl(OfferSessionListener listener, String theme, OfferSession.StoreType storeType, Context context) throws IllegalArgumentException {
		OffersLog.publicAPI("Offers", "initialiseSession " + "[listener " + listener + "][theme " + theme + "][app " + DeviceUtils.getApplicationName(context) + "][store " + storeType.toString() + "]");
		
		// Assigned before the argument checks because the logging above and getPrivateSession both
		// need it; the checks below still throw to the caller.
		this.context = context;
		
		if(listener == null)
		{
			throw new IllegalArgumentException("Offers Error: invalid listener specified");
		}
		
		if(theme == null)
		{
			throw new IllegalArgumentException("Offers Error: invalid theme specified");
		}
		
		if(theme.isEmpty())
		{
			throw new IllegalArgumentException("Offers Error: empty theme specified");
		}
		
		// A failure inside init is logged and swallowed, so the constructor still returns. If the
		// failure came from loading the private session, the cleanup call in the catch retries
		// that load, and if it fails again its exception leaves the constructor.
		try
		{
			getPrivateSession().init(listener, theme, storeType);
		} 
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			
			// Clean up any annotations threads as we have errored and we won't get a closeSession()
			getPrivateSession().annotationsClosedown();
		}
	}

	@Override
	public void closeSession() {
		OffersLog.publicAPI("Offers", "closeSession");
		
		try
		{
			getPrivateSession().closeSession();
		}
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		finally
		{			
			// Shutdown the annotations regardless
			try
			{
				// Kept in its own try so that a failure here cannot stop the context and delegate
				// from being cleared below, even when closeSession itself threw.
				getPrivateSession().annotationsClosedown();
			}
			catch(Throwable e)
			{
				OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			
			// Don't allow any more calls to our private session
			context = null;
			// With the delegate nulled and the context null, getPrivateSession cannot rebuild it,
			// so the session is unusable from here on.
			privateSession = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.OfferSession#activateUIOverActivity(android.app.Activity, com.velteno.liboffers.OfferSession.OffersCorner, com.velteno.liboffers.OfferSession.OffersFrameInterval)
	 */
	@Override
	public void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval) throws IllegalArgumentException {
		OffersLog.publicAPI("Offers", "activateUIOverActviity [" + activity + "][" +  corner + "][" + frameInterval + "]");
		
		if(activity == null)
		{
			throw new IllegalArgumentException("Offers Error: invalid activity specified");
		}
		
		// Checked outside the try, so an already active UI makes this call a logged no-op, and a
		// missing delegate throws to the caller.
		if (getPrivateSession().isUIActive())
		{
			OffersLog.publicAPI("Offers", "Offer UI already active");
			return;
		}
		
		try
		{
			getPrivateSession().activateUIOverActivity(activity, corner, frameInterval);
		}
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.OfferSession#deactivateUI()
	 */
	@Override
	public void deactivateUI() {
		OffersLog.publicAPI("Offers", "deactivateUI");
		
		// Mirrors the guard in activateUIOverActivity: deactivating when no UI is shown only logs.
		if (!getPrivateSession().isUIActive())
		{
			OffersLog.publicAPI("Offers", "Offer UI is not active");
			return;
		}
		
		try
		{
			getPrivateSession().deactivateUI();
		}
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		OffersLog.publicAPI("Offers", "onSaveInstanceState");
		
		try
		{
			getPrivateSession().onSaveInstanceState(activity, outState);
		}
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		OffersLog.publicAPI("Offers", "onRestoreInstanceState");
		
		try
		{
			getPrivateSession().onRestoreInstanceState(activity, savedInstanceState);
		}
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.OfferSession#onConfigurationChanged(android.app.Activity, android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		OffersLog.publicAPI("Offers", "onConfigurationChanged");
		
		try
		{
			getPrivateSession().onConfigurationChanged(activity, newConfig);
		}
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.OfferSession#onPause()
	 */
	@Override
	public void onPause() {
		OffersLog.publicAPI("Offers", "onPause");
		
		try
		{
			getPrivateSession().onPause();
		}
		catch(Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.velteno.liboffers.OfferSession#onResume()
	 */
	@Override
	public void onResume() {
		OffersLog.publicAPI("Offers", "onResume");
		
		try
		{
			getPrivateSession().onResume();
		}
		catch (Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cached delegate if present; otherwise it loads the class ending in an underscore
	 * and calls its static getInstance_(Context). Each of the four reflection failures is rethrown
	 * as IllegalStateException with the original cause attached. Nothing is cached on failure, so
	 * the next call retries the lookup.
	 */
	private OfferPrivateSession getPrivateSession() {
		if (privateSession != null)
		{
			// already got it
			return privateSession;
		}
		
		//
		// Otherwise, get the CodeGen'erated copy for this flavour
		//
		if (context == null)
		{
			// Reached only after closeSession, because the constructor sets the context before its
			// first call here.
			throw new IllegalStateException("Offers Error: No static context set yet");
		}

		OfferPrivateSession ps = null;
		try
		{
			// get the CodeGen'erated private session class
			Class<?> clazz = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");
			
			// Use reflection to call the factory method for the singleton object
			Method method = clazz.getMethod("getInstance_", new Class[]{Context.class});
			// The receiver is null because getInstance_ is invoked as a static method.
			ps = (OfferPrivateSession)method.invoke(null, this.context);
		}
		catch(ClassNotFoundException e)
		{
			throw new IllegalStateException("Offers Error: Unable to get the private session class", e);
		}
		catch(NoSuchMethodException e)
		{
			throw new IllegalStateException("Offers Error: Unable to get the getInstance() method", e);
		}
		catch(InvocationTargetException e)
		{
			throw new IllegalStateException("Offers Error: Unable to call method", e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("Offers Error: Unable to call method", e);
		}
		
		// always set it
		privateSession = ps;
		return privateSession;
	}
}
