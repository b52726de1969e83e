/*
 * Forwards each public call to a private session object that is looked up by reflection on first
 * use and then cached, logging the call first and only printing any Throwable the forwarded call
 * raises. The constructor stores the context, checks its arguments and calls init. closeSession
 * releases the private session and clears both fields, so later lookups throw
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
import java.lang.reflect.Method;

public class OfferSessionImpl implements OfferSession
{
	/**
	 * getPrivateSession throws IllegalStateException while this is null; closeSession resets it to
	 * null.
	 */
	private Context appContext = null;
	/**
	 * Result of the reflective lookup; null before the first getPrivateSession call and again
	 * after closeSession.
	 */
	private OfferPrivateSession privateSession = null;
	
	OfferSessionImpl(OfferSessionListener listener, String theme, StoreType storeType, Context context) throws IllegalArgumentException
	{
		OffersLog.publicAPI("Offers", "initialiseSession [listener " + listener + "][theme " + theme + "][app " + DeviceUtils.getApplicationName(context) + "][store " + storeType.toString() + "]");

		// store off app context	
		appContext = context;
		
		// verify params
		if (listener == null)
		{
			throw new IllegalArgumentException("Offers Error: invalid listener specified");
		}
		else if (theme == null)
		{
			throw new IllegalArgumentException("Offers Error: invalid theme specified");
		}
		else if (theme.isEmpty())
		{
			throw new IllegalArgumentException("Offers Error: empty theme specified");
		}
		
		// start private session
		try
		{
			getPrivateSession().init(listener, theme, storeType);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			getPrivateSession().annotationsClosedown();
		}
	}
	
	@Override
	public void closeSession() 
	{
		OffersLog.publicAPI("Offers", "closeSession");
		
		// propagate call to private session
		try 
		{
			getPrivateSession().closeSession();
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
		}
		finally
		{
			// Runs even when closeSession throws; it reads the field instead of calling
			// getPrivateSession, so teardown never starts a new lookup.
			if (privateSession != null)
			{
				privateSession.annotationsClosedown();
			}
			appContext = null;
			privateSession = null;
		}
	}
	
	@Override
	public void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval) throws IllegalArgumentException 
	{
		OffersLog.publicAPI("Offers", "activateUIOverActviity [" + activity + "][" + corner + "][" + frameInterval + "]");
		
		// check params and activation state
		if (activity == null)
		{
			throw new IllegalArgumentException("Offers Error: invalid activity specified");
		}
		else if (getPrivateSession().isUIActive())
		{
			OffersLog.publicAPI("Offers", "Offer UI already active");
			return;
		}
		
		// Only the activation is guarded here; the isUIActive check above runs unguarded, so a
		// failed lookup, for example after closeSession, reaches the caller as
		// IllegalStateException.
		try 
		{
			getPrivateSession().activateUIOverActivity(activity, corner, frameInterval);
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
		}
	}

	@Override
	public void deactivateUI() 
	{
		OffersLog.publicAPI("Offers", "deactivateUI");
		
		// Unlike activateUIOverActivity, the state check is inside the try, so lookup failures are
		// only printed.
		try
		{
			// check activation state
			if (getPrivateSession().isUIActive() == false)
			{
				OffersLog.publicAPI("Offers", "Offer UI is not active");
				return;
			}
			
			// call real deactivation method
			getPrivateSession().deactivateUI();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * This and the lifecycle callbacks below pass their arguments through unchanged and print any
	 * Throwable, including the IllegalStateException raised once no context is set.
	 */
	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) 
	{
		OffersLog.publicAPI("Offers", "onSaveInstanceState");
		
		// propagate callback to private session
		try 
		{
			getPrivateSession().onSaveInstanceState(activity, outState);
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
		}
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) 
	{
		OffersLog.publicAPI("Offers", "onRestoreInstanceState");
		
		// propagate callback to private session
		try
		{
			getPrivateSession().onRestoreInstanceState(activity, savedInstanceState);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) 
	{
		OffersLog.publicAPI("Offers", "onConfigurationChanged");
		
		// propagate callback to private session
		try
		{
			getPrivateSession().onConfigurationChanged(activity, newConfig);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public void onPause() 
	{
		OffersLog.publicAPI("Offers", "onPause");
		
		// propagate callback to private session
		try
		{
			getPrivateSession().onPause();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public void onResume() 
	{
		OffersLog.publicAPI("Offers", "onResume");
		
		// propagate callback to private session
		try
		{
			getPrivateSession().onResume();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached instance if there is one; otherwise it needs appContext and turns each
	 * reflective failure into IllegalStateException with the cause attached.
	 */
	private OfferPrivateSession getPrivateSession() 
	{
		Class<?> sessionClass = null;
		Method r = null;
		Object o = null;
		
		if (privateSession != null)
		{
			return privateSession;
		}
		
		if (appContext == null)
		{
			throw new IllegalStateException("Offers Error: No static context set yet");
		}
		
		// the private session class is looked up by name at runtime
		try
		{
			sessionClass = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");
			// getInstance_ must be public and take one Context; invoke passes a null receiver,
			// which works only for a static method.
			r = sessionClass.getMethod("getInstance_", new Class[]{Context.class});
			o = r.invoke(null, new Object[]{appContext});
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new IllegalStateException("Offers Error: Unable to get the private session class", cnfe);
		}
		catch (NoSuchMethodException nsme)
		{
			throw new IllegalStateException("Offers Error: Unable to get the getInstance() method", nsme);
		}
		catch (InvocationTargetException ite)
		{
			throw new IllegalStateException("Offers Error: Unable to call method", ite);
		}
		catch (IllegalAccessException iae)
		{
			throw new IllegalStateException("Offers Error: Unable to call method", iae);
		}
		
		// The cast is unguarded: an object that is not an OfferPrivateSession raises
		// ClassCastException to the caller.
		privateSession = (OfferPrivateSession)o;
		return privateSession;
	}
}
