/*
 * Hosts the Unity player and links it to a game SDK that is chosen at startup from the manifest's
 * gameSDK meta-data entry. onCreate builds the IGameSDK and ILifeCycle pair through InitGame, then
 * lays a full-screen logo over the player until HideLogo fades it out. The public bridge methods
 * post their SDK calls to the UI thread, and each activity callback is forwarded to lifeCycle.
 * Resume, pause and permission results are also broadcast through ZEventCenter. Replies and user
 * actions go back to Unity as messages through CFUtils.SendMsg2Unity.
 */
package com.galmetix.ironforce_main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Objects;

/*
android 接口文档
UnityMainActivity.unityActivity
*/
public class UnityMainActivity extends UnityPlayerActivity
{
    public static String sdkInfo = "";
    private static String TAG = "UnityMainActivity";

    public static final String EV_On_Request_Permissions_Result = "On_Request_Permissions_Result";
    public static final String EV_On_Resume = "EV_On_Resume";
    public static final String EV_On_Pause = "EV_On_Pause";
    /**
     * onCreate sets these static references, so they hold the most recently created instance of
     * this activity.
     */
    public static UnityMainActivity unityActivity;
    public static Activity mainActivity;
    public static Context appContext;
    public static Boolean isComingFromNotification;
    public static String notifParams;
    /**
     * Each event object is created once per activity and reused on every dispatch, so listeners
     * receive the same instance each time.
     */
    private ZEvent reqPermissionsRetEvent = new ZEvent(EV_On_Request_Permissions_Result);
    private ZEvent onResumeEvent = new ZEvent(EV_On_Resume);
    private ZEvent onPauseEvent = new ZEvent(EV_On_Pause);

    /**
     * InitGame sets both before super.onCreate. If loading fails they fall back to the no-op
     * implementations, so after onCreate neither is null.
     */
    private IGameSDK gameSDK;
    private ILifeCycle lifeCycle;

    /**
     * Native method, so it can be called only after a loaded native library provides it;
     * InitIL2cpp loads the libraries first for that reason.
     */
    public native void initJNI(String fPath,String sPath);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        unityActivity = this;
        mainActivity = this;
        appContext = getApplicationContext();
        ApplicationInfo appInfo = null;
        try
        {
            // GET_META_DATA is needed for appInfo.metaData to be filled. If the lookup fails,
            // appInfo stays null and the SDK name remains "none".
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Finish this activity when a "GameFinish" event is dispatched
        ZEventCenter.AddEventListener("GameFinish", new ZEventFun()
        {
            @Override
            public void OnEventCall(ZEvent eo)
            {
                UnityMainActivity.this.finish();
            }
        });
        // For example, a gameSDK entry holding a fully qualified class name makes InitGame load
        // that class. A missing key or missing meta-data keeps "none", which gives NoneGameSDK.
        String gameSDK = "none";
        if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey("gameSDK"))
        {
            gameSDK = appInfo.metaData.getString("gameSDK");
        }
        // Runs before super.onCreate, so gameSDK and lifeCycle are set before any bridge call or
        // forwarded callback can reach them.
        InitGame(gameSDK);

        // The superclass creates mUnityPlayer in this call, so the logo view can only be added
        // after it.
        super.onCreate(savedInstanceState);
        // The logo covers the game until HideLogo fades it out.
        bgView = new ImageView(this);
        // The drawable is looked up by name at run time. If no drawable named logo exists,
        // getIdentifier returns 0 and the view gets no background.
        bgView.setBackgroundResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        mUnityPlayer.addView(bgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Each entry maps a fully qualified class name to the name of a public no-arg method, which is
     * called by reflection. invoke(null) works only for static methods, so an entry ("a.b.C",
     * "init") calls C.init(). A failing entry is printed and the loop moves on to the next one.
     */
    private void SDKOnCreate(ArrayMap<String, String> saveSDK)
    {
        for (int i = 0; i < saveSDK.size(); i++)
        {
            try
            {
                String className = saveSDK.keyAt(i);
                String methodName = saveSDK.valueAt(i);
                Class<?> clazz = Class.forName(className);
                Method method = clazz.getMethod(methodName);
                method.invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * "none" selects NoneGameSDK; any other value must name an IGameSDK class with a public no-arg
     * constructor. On an exception both fields fall back to NoneGameSDK and NoneLifeCycle.
     */
    private void InitGame(String gameName)
    {
        try
        {

            Log.d(TAG, "InitGame: "+gameName);
            if(Objects.equals(gameName, "none"))
            {
                gameSDK = new NoneGameSDK();
            }
            else
            {
                // A class that exists but does not implement IGameSDK fails this cast with
                // ClassCastException. The catch below turns that into the no-op fallback too.
                gameSDK = (IGameSDK)Class.forName(gameName).newInstance();
            }
            // An SDK that implements ILifeCycle receives the activity callbacks itself; otherwise
            // they go to a NoneLifeCycle.
            if(gameSDK instanceof ILifeCycle)
            {
                lifeCycle = (ILifeCycle)gameSDK;
            }
            else
            {
                lifeCycle = new NoneLifeCycle();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "InitGame: Error"+gameName );
            e.printStackTrace();
            gameSDK = new NoneGameSDK();
            lifeCycle = new NoneLifeCycle();
        }
    }

    /**
     * Delegates directly to CFUtils and, unlike the calls below, does not switch to the UI thread
     * here.
     */
    public void AlertDialog(String title,String content,DialogCallback callback,String okBtn,String cancelBtn)
    {
        CFUtils.AlertDialog(title, content, callback, okBtn, cancelBtn);
    }

    public void Init(final String appInfo)
    {
        // Each bridge method hands its SDK call to runOnUiThread, so the SDK runs on the UI thread
        // whichever thread the caller uses, and calls from one thread keep their order. The
        // parameters are final because the anonymous Runnable captures them.
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d(TAG, "Init: Start"+appInfo);
                gameSDK.Init(appInfo);
            }
        });
    }

    public void Login(final String safeToken)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                gameSDK.Login(safeToken);
            }
        });
    }
    public void TraceEvent(final String key,final String json)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                gameSDK.TraceEvent(key, json);
            }
        });
    }

    public void Pay(final String orderInfo)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                gameSDK.Pay(orderInfo);
            }
        });
    }

    public void Logout(final String logoutInfo)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                gameSDK.Logout(logoutInfo);
            }
        });
    }

    public void ExitGame(final String exitInfo)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                gameSDK.ExitGame(exitInfo);
            }
        });
    }

    public void More(final String action, final String arg)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                gameSDK.More(action, arg);
            }
        });
    }

    public void SwitchAccount(final String safeToken)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                gameSDK.SwitchAccount(safeToken);
            }
        });
    }

    public String GetGameVersion()
    {
        // Unlike the other bridge calls, this runs on the caller's thread because it must return
        // the value directly.
        return gameSDK.GetVersion();
    }

    public String GetMainVersion()
    {
        // Fixed string that does not depend on the loaded SDK.
        return "1.0.0";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The SDK sees every key first. Returning true consumes the key and skips all handling
        // below.
        if(gameSDK.OnKeyDown(keyCode,event))
        {
            return true;
        }
        // Only the first down event of the back key goes to onBackPressed. Auto-repeats while the
        // key is held have a repeat count above 0 and fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so the back key does not finish the activity here. If
        // the SDK does not consume the key, Unity receives ON_BACK_KEY_DOWN.
        if(!gameSDK.OnBackPressed())
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG, "run: onBackPressed");
                    CFUtils.SendMsg2Unity(CFUtils.ON_BACK_KEY_DOWN, "");
                }
            });
        }
    }

    public void ExitGame()
    {
        // Finishes this activity first, then brings the home screen to the front with the intent
        // below.
        finish();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    public void MakeDialog(final String title,final String content,final int cancel,final String okText,final String cancelText)
    {
        // The dialog is built on the UI thread with this activity as its context.
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityMainActivity.this);
                // A cancel value of 1 allows dismissal without a button. Such a dismissal sends
                // neither OnDialogOK nor OnDialogCancel, so Unity gets no message for it.
                builder.setTitle(title)
                        .setMessage(content)
                        .setCancelable(cancel == 1)
                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CFUtils.SendMsg2Unity("OnDialogOK", "");
                            }
                        })
                        .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CFUtils.SendMsg2Unity("OnDialogCancel", "");
                            }
                        });
                builder.show();
            }
        });

    }

    /** 覆盖应用更新 */
    public void installApk(String pFile) {
        // A missing file ends the call silently, with no message back to the caller.
        File file = new File(pFile);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer reads the file through this app's FileProvider, as a file:// URI may not
        // leave the app.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        // The read grant lets the receiving installer open the content URI. The authority must
        // match a FileProvider declared as the package name plus ".fileprovider", or getUriForFile
        // fails.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    /**
     * Schedules the app's launch intent 500 ms ahead with AlarmManager, then finishes and ends the
     * process with exit status 1, so the next start comes up in a fresh process. The clear-task
     * and new-task flags make the relaunch begin a new task rather than resume the old one.
     */
    public void restart() {
        final String packageName = getBaseContext().getPackageName();
        System.out.println("restart:" + packageName);
        final Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent restartIntent = PendingIntent.getActivity(
                getBaseContext(), 0, launchIntent, launchIntent.getFlags());

        AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(
                Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
        finish();
        System.exit(1);
    }
    /**
     * bgView is the logo laid over the player. isBgView stays true until the fade-out has removed
     * it.
     */
    private ImageView bgView = null;
    private boolean isBgView = true;
    private boolean isBgPermission = false;

    public void HideLogo(){
        // Once the logo is gone, a later call replies at once with the same OnHideedLogo message,
        // so the caller still gets an answer.
        if (!isBgView){
            System.out.println("end");
            CFUtils.SendMsg2Unity("OnHideedLogo", "");
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fades from fully opaque to transparent over 1500 ms. Fill-after keeps the view
                // transparent until onAnimationEnd removes it, so it does not flash back.
                final AlphaAnimation FadeOut = new AlphaAnimation(1.0f,0.0f);
                FadeOut.setDuration(1500);
                FadeOut.setFillAfter(true);
                FadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the drawable and detaches the view before dropping the reference,
                        // then notifies Unity. Resetting isBgView sends later calls down the
                        // early-return path.
                        bgView.setBackgroundResource(0);
                        mUnityPlayer.removeView(bgView);
                        bgView.clearAnimation();
                        bgView = null;
                        isBgView = false;
                        System.out.println("end");
                        CFUtils.SendMsg2Unity("OnHideedLogo", "");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bgView.startAnimation(FadeOut);
            }
        });
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // The null checks on lifeCycle here and in the callbacks below matter only before InitGame
        // has run. After onCreate, lifeCycle holds either the SDK or a NoneLifeCycle.
        if(lifeCycle != null)
        {
            lifeCycle.OnStart();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(lifeCycle != null)
        {
            lifeCycle.OnRestart();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(lifeCycle != null)
        {
            lifeCycle.OnResume();
        }
        // Dispatched after the SDK has handled the resume. It runs synchronously on this thread
        // for each listener registered under EV_On_Resume.
        ZEventCenter.DispatchEvent(onResumeEvent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(lifeCycle != null)
        {
            lifeCycle.OnPause();
        }
        // Same order as onResume: superclass, then the SDK, then the EV_On_Pause listeners.
        ZEventCenter.DispatchEvent(onPauseEvent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if(lifeCycle != null)
        {
            lifeCycle.OnStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(lifeCycle != null)
        {
            lifeCycle.OnDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(lifeCycle != null)
        {
            lifeCycle.OnActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if(lifeCycle != null)
        {
            lifeCycle.OnNewIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(lifeCycle != null)
        {
            lifeCycle.OnSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(lifeCycle != null)
        {
            lifeCycle.OnRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(lifeCycle != null)
        {
            lifeCycle.OnRequestPermissionsResult(requestCode,permissions,grantResults);
        }

        // The single reused event object is overwritten on each result. arg holds the request
        // code, arg1 the permission names and arg2 the grant results, matched by index. Listeners
        // must read them during the call, because the next result replaces them.
        reqPermissionsRetEvent.arg = requestCode;
        reqPermissionsRetEvent.arg1 = permissions;
        reqPermissionsRetEvent.arg2 = grantResults;
        ZEventCenter.DispatchEvent(reqPermissionsRetEvent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(lifeCycle != null)
        {
            lifeCycle.OnConfigurationChanged(newConfig);
        }
    }

    /**
     * Loads the three native libraries in this order, then calls initJNI with the internal files
     * directory and the app's external files directory.
     */
    private void InitIL2cpp(){
        System.loadLibrary("main");
        System.loadLibrary("unity");
        System.loadLibrary("quickjs");
        initJNI(getFilesDir().getPath(),getExternalFilesDir(null).getPath());
    }
}
