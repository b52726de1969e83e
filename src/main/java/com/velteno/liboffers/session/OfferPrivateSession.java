/*
 * Keeps one offer session per process: it holds the downloaded offers in order and the ids of
 * offers already shown, and hands both to the GUI controller and the activation handler. The
 * download controller fills the session through its callbacks for offers, images, config and the
 * offer list provider. The GUI controller reads back through the query methods and the screen
 * takeover hooks. Activity lifecycle calls are passed on to the GUI controller, and local layer
 * broadcasts are relayed to the weakly held listener. init must run before the other calls,
 * because it creates the lists, the GUI controller and the receiver, and closeSession releases
 * them again.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.AnnotationsClosedown;
import com.velteno.liboffers.utils.VeltenoDependencyException;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Singleton scope: the generated OfferPrivateSession_.getInstance_ builds one instance on the
 * application context, so this state outlives single activities until closeSession.
 */
@EBean(scope = EBean.Scope.Singleton)
public class OfferPrivateSession implements OfferDownloadController.OfferDownloadControllerListener, OfferGuiSession, OfferOverlayOwner, AnnotationsClosedown {
    
    /** The system property that points the offer feed elsewhere. */
    public static final String OFFERS_URL_SETTING = "velteno.offers.url";

    /**
     * These beans are filled in by the generated subclass's init_, not by the constructor, so they
     * are null inside the constructor.
     */
    @Bean(OfferDownloadControllerImpl.class) OfferDownloadController downloadController;
    @Bean(OfferActivationHandlerImpl.class) OfferActivationHandler activationHandler;
    @Bean Cache cache;
    @Bean AnalyticsPostController analyticsPostController;
    
    /**
     * Created in init and nulled in closeSession; most public methods dereference it, so they
     * depend on init having run.
     */
    private OfferGUIController guiController;
    /**
     * Kept in arrival order, which both nextOfferDataFromListUsingFilter and
     * areOffersWithCountReadyInOrder rely on; after a deactivation it may be replaced by the
     * provider's list.
     */
    private List<Offer> offers;
    /**
     * Ids are stored as strings and appended without a duplicate check; contains and the remaining
     * count give the same results with repeats.
     */
    private List<String> displayedOfferIds;
    private String sessionKey;
    private OfferListProvider offerListProvider;
    /**
     * Held weakly so the long-lived singleton does not keep the listener alive; it starts as a
     * reference to null, so get() yields null before init.
     */
    private WeakReference<OfferSessionListener> listenerRef;

    private LayerReceiver layerReceiver = null;
    private final Context context;
    /**
     * The OK button reads these fields when clicked, not when the dialog is built, so each new
     * dialog overwrites what any earlier dialog would activate.
     */
    private Offer dialogOffer = null;
    private HashMap<String, Object> dialogData = null;
    /**
     * Set by activateUIOverActivity and cleared by deactivateUI; doDisplayActivationDialog refuses
     * to run while it is null.
     */
    private Activity activity = null;
    private final Timer timer = null;
    /**
     * Set when the UI is actually torn down, so that the next activation reloads offers from the
     * provider once.
     */
    private boolean needsRefresh = false;

    /**
     * Registers itself with the local broadcast manager when constructed and holds the session
     * weakly, so a collected session is simply skipped.
     */
    private class LayerReceiver extends BroadcastReceiver
    {
        private final WeakReference<OfferPrivateSession> sessionRef;
        private final Context appContext;

        public LayerReceiver(OfferPrivateSession session, Context context)
        {
            this.sessionRef = new WeakReference<>(session);
            this.appContext = context;

            // Registration happens in the constructor, so each new receiver is live at once and
            // stays registered until unregister is called.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(this, new IntentFilter("offerBackgroundLayerActive"));
        }

        public void unregister()
        {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent i)
        {
            if (i.getAction().equals("offerBackgroundLayerActive"))
            {
                OfferPrivateSession session = sessionRef.get();
                if (session != null)
                {
                    session.dispatchLayerBroadcast(i);
                }
            }
        }
    }

    /**
     * The "active" extra selects the callback: true calls offersReleased, while false or a missing
     * extra calls offersClosed.
     */
    private void dispatchLayerBroadcast(Intent i) {
        OfferSessionListener listener = listenerRef.get();
        if (listener != null) {
            Boolean result = i.getBooleanExtra("active", false);
            if (result) {
                listener.offersReleased();
            } else {
                listener.offersClosed();
            }
        }
    }
    
    /**
     * Rejects a null or empty id with IllegalArgumentException before anything is recorded.
     */
    private void addDisplayedOffer(String offerId) {
        if (offerId == null || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offer Id specified when adding offer to the displayed list");
        }
        displayedOfferIds.add(offerId);
    }

    /**
     * Only the context is stored here; the lists, GUI controller and receiver are created later in
     * init.
     */
    public OfferPrivateSession(Context context) {
        listenerRef = new WeakReference<OfferSessionListener>(null);
        this.context = context;
    }

    private void clearPendingState() {
    }

    private void discardActivationData(HashMap<String, Object> activationData) {
    }

    /**
     * When canActivateNow passes, the UI is activated at once on the calling thread with the
     * prepared map.
     */
    private void dispatchUiActivation(final HashMap<String, Object> activationData) {
        if (!canActivateNow()) {
                          discardActivationData(activationData);
                          return;
                    }
                
                    activateUiFromMap(activationData);
    }

    private boolean canActivateNow() {
        return true;
    }

    /**
     * Offers without an asset list provider keep whatever image bundles they already had.
     */
    private void attachImageBundles()
    {
        for (Offer offer : offers)
        {
                AssetListProvider assetListProvider = offer.getAssetListProvider();
                if (assetListProvider != null) {
                    offer.setImageBundles(assetListProvider.assetListFromOffer(offer));
                }
     }
    }
    /**
     * Reads the three keys that activateUIOverActivity put in the map and casts them back to their
     * types.
     */
    private void activateUiFromMap(HashMap<String, Object> map) {
        Activity activity = (Activity) map.get("activity");
        OfferSession.OffersCorner corner = (OfferSession.OffersCorner) map.get("corner");
        OfferSession.OffersFrameInterval interval = (OfferSession.OffersFrameInterval) map.get("frameinterval");
        
        OfferConfig config = downloadController.getCurrentOfferConfig();
        OfferGuiTelemetryHandler guiHandler = this.analyticsPostController.getOfferGuiTelemetryHandler();
        
        // The list is swapped only when a deactivation has happened and a provider is known;
        // otherwise the downloaded list is kept.
        if (this.needsRefresh && this.offerListProvider != null)
        {
            // Get a new list from the provider
            this.offers = this.offerListProvider.getOffers();
            
            // Re-attach new image bundles
            attachImageBundles();

            this.needsRefresh = false;
        }
        // The frame interval is applied before activation so that the new UI starts with it.
        this.guiController.setFrameInterval(interval);
        this.guiController.activateUIOverActivity(activity, config, sessionKey, corner, this, guiHandler);
    }
    
    private void refreshOfferImageUi() {
        this.guiController.offerImageDataUpdated();
    }
    
    @Override
    public void activateOfferWithData(Offer offer,
            HashMap<String, Object> data) throws IllegalArgumentException {
        // Only data is checked here; the dialog path later needs a saved activity as well.
        if (data == null) {
            throw new IllegalArgumentException("Invalid data specified for offer");
        }
        
        OffersLog.d("Offers", "Offer activated with [type " + offer.getType() + "]");
        
        OfferActivationHandler.DialogType dialog = this.activationHandler.isDialogRequiredForOffer(offer);
        // Any dialog type other than NOT_REQUIRED takes the asynchronous dialog path, where only
        // the URL type is accepted.
        if (dialog != OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED) {
            displayActivationDialog(dialog, offer, data);
        } else {
            this.activationHandler.activateOffer(offer, data);
        }
    }

    public void activateUIOverActivity(Activity activity,
            OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
        if (activity == null) {
            throw new IllegalArgumentException("Invalid activity specified");
        }
        
        // Stored before the active checks, so a later activation dialog has an activity even when
        // this call does nothing else.
        this.activity = activity;
        
        if (isUIActive()) {
            OffersLog.d("Offers", "UI already active");
        } else if (timer != null) {
            OffersLog.d("Offers", "UI activation timer already active");
        } else {
            HashMap<String, Object> activationData = new HashMap<String, Object>(2);
            activationData.put("activity", activity);
            activationData.put("corner", corner);
            activationData.put("frameinterval", frameInterval);

            dispatchUiActivation(activationData);
        }
    }
    
    @Override
    public void annotationsClosedown() {
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(this, OfferPrivateSession_.class);
    }
    
    @Override
    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> displayedOffers) {
        // A count of zero is never satisfied.
        if (count == 0) {
            return false;
        }

        if (displayedOffers == null) {
            throw new IllegalArgumentException("Null displayedOffers");
        }
        
        // Counts a run of consecutive, not yet displayed, ready offers. With offers A, B, C,
        // displayed {B} and a count of 2: A is ready so index becomes 1, then B is displayed while
        // index is 1, so the result is false.
        Integer index = 0;
        for (Offer offer : offers) {
            boolean alreadyShown = false;
            
            for (String offerId : displayedOffers) {
                if (offerId.compareTo(offer.getId().toString()) == 0) {
                    alreadyShown = true;
                    break;
                }
            }
            
            if (!alreadyShown)
            {
                if (offer.readyToDisplay()) {
                    index = index + 1;
                    
                    // Compares references with the last list element, so reaching the final offer
                    // during a run returns true even below count. With A and B both undisplayed
                    // and ready and a count of 3, B is last at index 2, so the result is true.
                    Offer reverseOffer = offers.get(offers.size() - 1);
                    if (index.equals(count) || reverseOffer == offer) {
                        return true;
                    }
                } else {
                    // A not-ready offer ends the check at once instead of being skipped.
                    return false;
                }
            }
            else if (index != 0)
            {
                return false;
            }
        }

        return false;
    }
    
    public void closeSession() {
        // Runs first, while guiController is still set, because deactivateUI dereferences it.
        deactivateUI(true);
        offers.clear();
        offers = null;
        displayedOfferIds.clear();
        displayedOfferIds = null;
        sessionKey = null;
        listenerRef = null;
        guiController = null;
        // Removes the local broadcast registration made when init built the receiver.
        layerReceiver.unregister();
        layerReceiver = null;
    }
    
    public void deactivateUI(boolean animated) {
        this.activity = null;
        clearPendingState();
        
        if (isUIActive()) {
            this.guiController.deactivateUI(animated);
            // Only a real teardown marks the list for a reload from the provider.
            this.needsRefresh = true;
        } else {
            OffersLog.d("Offers", "UI already inactive");
        }
    }
    
    /**
     * Called directly, this simply forwards. The generated subclass overrides it to run on a
     * background executor, and it passes the session's current activity on to the dialog method.
     */
    @Background
    void displayActivationDialog(final OfferActivationHandler.DialogType dialog, final Offer offer,
			final HashMap<String, Object> data) {
		doDisplayActivationDialog(activity, dialog, offer, data);
	}

    /**
     * The generated subclass posts this to the main looper. Its checks throw there: the offer must
     * be non-null, the saved activity must be set, and the type must be the URL type. The builder
     * uses the activity parameter.
     */
    @UiThread
    void doDisplayActivationDialog(Activity activity, final OfferActivationHandler.DialogType dialog, Offer offer, final HashMap<String, Object> data) {
        if (offer == null) {
            throw new IllegalArgumentException("No offer to display after dialog");
        }
        
        if (this.activity == null) {
            throw new IllegalStateException("No activity saved for dialog");
        }
        
        if (dialog != OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            throw new IllegalArgumentException("Only URL dialog type supported");
        }
        
        this.dialogOffer = offer;
        this.dialogData = data;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Always true after the type check above.
        if (dialog == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            builder.setCancelable(true)
                    .setTitle("Open Web Page")
                    .setMessage(
                            "You are about to leave the game to view an offer in the web browser. Would you like to proceed?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activationHandler.activateOffer(dialogOffer, dialogData);
                        }

                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Cancelling fires the empty cancel listener, so Cancel, back
                                    // and an outside touch all close the dialog without activating
                                    // the offer.
                                    dialog.cancel();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        } 
        
        AlertDialog dialogToDisplay = builder.create();
        OffersLog.d("Offers","Showing activation dialog");
        dialogToDisplay.show();
    }
    

    
    @Override
    public OfferConfig getOfferConfig() {
        // Returns null instead of throwing when the download controller has not been injected.
        return this.downloadController != null ? this.downloadController.getCurrentOfferConfig() : null;
    }
    
    /**
     * The GUI controller calls this when it gives the screen back; the listener resumes its own
     * drawing.
     */
    public void guiControllerWillResignScreen() {
        final OfferSessionListener listener = listenerRef.get();
        if (listener != null) {
            listener.restartDrawing();
        }
    }
    
    /**
     * Paired with the method above: the listener pauses its drawing while offers cover the screen.
     */
    public void guiControllerWillTakeOverScreen() {
        final OfferSessionListener listener = listenerRef.get();
        if (listener != null) {
            listener.pauseDrawing();
        }
    }
    
    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        if (offerId == null || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offerId supplied");
        }
        
        return this.displayedOfferIds.contains(offerId);
    }
    
    /**
     * Order: allocate the state, create the GUI controller and receiver, purge cache entries that
     * expire before now, then start the download, whose callbacks come back to this object.
     */
    public void init(final OfferSessionListener delegate, String sessionKey, OfferSession.StoreType storeType) {
        offers = new ArrayList<Offer>(10);
        displayedOfferIds = new ArrayList<String>(10);

        this.sessionKey = sessionKey;
        listenerRef = new WeakReference<OfferSessionListener>(delegate);
        
        this.guiController = new OfferGUIController(this);
        
        this.layerReceiver = new LayerReceiver(this, context);
        
        Date now = new Date();
        cache.clearCacheOfAllItemsExpiringBefore(now);
        
        // Starts the download
        String url = "";
        // If decoding throws or yields an empty string, the same literal is used unchanged.
        try
         {
            url = URLDecoder.decode("http://offers.adserver.example", "UTF-8");
         }
         catch (Exception e)
         {
            OffersLog.e("Offers","Failed to decode offer server url: " + e);
            url = null;
         }
        if (url == null || url.length() == 0)
        {
            url = "http://offers.adserver.example";
        }
        // The setting points the feed at another server, such as one on this machine.
        url = System.getProperty(OFFERS_URL_SETTING, url);
        // Any value set for OFFERS_URL_SETTING has already replaced the URL at this point.
        this.downloadController.startDownload(url, storeType, this);
        
        OffersLog.publicAPI("Offers", "*** [Offers] v4.1 build 1 (" + "release" + ") ***");
    }
    
    public boolean isUIActive() {
        // With timer null, the answer comes from the GUI controller.
        return (timer != null ? true : this.guiController.isUIActive());
    }
    
    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers) {
        if (displayedOffers == null) {
            throw new IllegalArgumentException("Null displayedOffers");
        }
        
        if (this.offers.size() > 0) {
            for (Offer offer : offers) {
                boolean alreadyShown = false;
            
                for (String offerId : displayedOffers) {
                    if (offerId.compareTo(offer.getId().toString()) == 0) {
                        alreadyShown = true;
                        break;
                    }
                }
                
                if (!alreadyShown)
                {
                    if (offer.readyToDisplay()) {
                        return offer;
                    }
                }
            }
        }
        
        return null;
    }
    
    @Override
    public boolean offerDataAvailable() {
        // Reports whether any offer has arrived, ready or not.
        return this.offers.size() > 0 ? true : false;
    }
    
    @Override
    public void offerDataUpdatedWithConfig(OfferConfig config) {
        // When both the config and the analytics controller exist, the config is passed on, a
        // session start is logged and the activation handler gets the poster. The GUI controller
        // is always told, even for a null config.
        try
        {
            if (config != null && this.analyticsPostController != null)
            {
                this.analyticsPostController.offerConfigUpdated(config);
                
                HashMap<String, String> map = null;
                String conversionServerUrl = config.getConversionServerUrl();
                if (conversionServerUrl != null)
                {
                    map = new HashMap<String, String>(1);
                    map.put("conversionServerUrl", conversionServerUrl );
                }
                this.analyticsPostController.getAnalyticsPoster().logSessionStartEventWithData(map);
                
                this.activationHandler.setAnalyticsPoster(this.analyticsPostController.getAnalyticsPoster());
            }
            this.guiController.offerDataUpdatedWithConfig(config);
        }
        catch (final VeltenoDependencyException e)
        {
            throw e;
        }
        catch (final Throwable e)
        {
            OffersLog.e("Offers",
                   "Exception occurred in offerDataUpdatedWithConfig: " + e);
        }
    }
    
    @Override
    public void offerDownloadControllerFailed(String errorMessage) {
        OffersLog.w("Offers","Failed to download offer data: " + errorMessage);
    }
    
    @Override
    public void offerDownloaded(Offer offer) {
        // Offers arriving before init or after closeSession are dropped; an offer already in the
        // list by equals is not added twice.
        if (offers != null) {
            if (offers.contains(offer)) {
                OffersLog.d("Offers", "Offer with ID " + offer.getId() + " already exists in stack");
            } else {
                offers.add(offer);
            }
        }  
    }
    
    @Override
    public void offerImageDownloaded(Long offerId, byte[] imageData, String imageUrl) {
        Offer offer = null;
        
        if (offers != null) {
            for (Offer aOffer : offers) {
                // Matches on Long equality against each offer's id and takes the first hit.
                if (aOffer.getId().equals(offerId)) {
                    offer = aOffer;
                    break;
                }
            }
        }
        
        if (offer != null) {
            offer.imageDownloadedForUrl(context, imageData, imageUrl);
            // The GUI is refreshed only after the image is attached to a matching offer.
            refreshOfferImageUi();
        } else
        {
            // Failed to find offer
            OffersLog.w("Offers","Failed to find offer with id " + offerId + " when trying to update image data");
        }
    }
    
    @Override
    public void offerListProviderDetermined(OfferListProvider offerListProvider)
    {
        // Used at the next activation after a deactivation to rebuild the offer list.
        this.offerListProvider = offerListProvider;
    }
    
    @Override
    public void offerWasReleasedWithData(Offer offer,
            HashMap<String, Object> data) {
        // Feeds the ids that hasOfferBeenDisplayed and remainingNewOffersToDisplay check.
        this.addDisplayedOffer(offer.getId().toString());
    }
    
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d("Offers", "onConfigurationChanged");
        this.guiController.onConfigurationChanged(activity, newConfig);        
    }
    
    public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) {
        this.guiController.setFrameInterval(frameInterval);
    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        this.guiController.setUpdateMethod(updateMethod);
    }

    public void onPause() {
        this.guiController.onPause();
    }
    
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        OffersLog.d("Offers", "onRestoreInstanceState");
        // The GUI controller restores state only when the saved bundle carries this key;
        // savedInstanceState must not be null.
        if (savedInstanceState.containsKey("offerUIWasActive")) {
            OffersLog.d("Offers", "UI was active.  Restoring....");
            this.guiController.onRestoreInstanceState(activity, savedInstanceState);
        }
    }
    
    public void onResume() {
        this.guiController.onResume();
    }
    
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d("Offers", "onSaveInstanceState");
        this.guiController.onSaveInstanceState(activity, outState);
    }
    
    @Override
    public int remainingNewOffersToDisplay() {
        // Counts offers whose id is absent from displayedOfferIds, with no readiness check. Three
        // offers with one shown give 2, and a null list gives 0.
        int offersToDisplay = 0;
        
        if (this.offers != null && this.offers.size() > 0) {
            for (Offer nextOffer : this.offers) {
                boolean alreadyShown = false;
            
                for (String offerId : displayedOfferIds) {
                    if (offerId.equals(nextOffer.getId().toString())) {
                        alreadyShown = true;
                        break;
                    }
                }
                
                if (!alreadyShown)
                {
                    offersToDisplay++;
                }
            }
        }
        
        return offersToDisplay;
    }
}
