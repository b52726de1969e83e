/*
 * Launch-time consent gate in front of the game. If "PrivacyAcceptedKey" is already true in the
 * "PlayerPrefs" preferences, it forwards straight to UnityMainActivity. Otherwise it shows the
 * bundled term.html in a full-screen WebView, and the page calls back through a JavaScript object
 * named "Android". agree stores the flag and starts the game, refuse closes this screen, and
 * goBack steps back in the WebView history. Links that leave the asset folder open in an external
 * browser instead of loading in place.
 */
package com.galmetix.ironforce_main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TermsActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在super.onCreate之前调用
        NotchScreenHelper.adaptToNotch(this);
        super.onCreate(savedInstanceState);

        // Returning before the WebView is built leaves webView null on this path, which onDestroy
        // checks for.
        if(getPrivacyAccept()) {
            enterUnityActivity();
            return;
        }
        enableImmersiveMode();
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(webView);

        // 在设置内容视图后获取 WebSettings
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to reach the bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        
        // Exposed to page scripts as window.Android, so the page calls, for example,
        // Android.agree().
        webView.addJavascriptInterface(new JSBridge(), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer WebView versions call this overload, and forwarding the URL string keeps
                // one rule for both overloads.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Terms","shouldOverrideUrlLoading: " +url);
                // Returning false lets the WebView load bundled asset pages itself. Returning true
                // cancels the load after handing the URL off, so remote pages never render inside
                // this WebView.
                if (url.startsWith("file:///android_asset/")) {
                    return false;
                } else {
                    openUrlInSystemBrowser(url);
                    return true;
                }
            }
            
        });
        webView.loadUrl("file:///android_asset/term.html");
    }

    private void enableImmersiveMode() {
        try {
            // From Android 11, only decor fitting is turned off, so content draws behind the
            // system bars. Older versions hide both bars with sticky immersive flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
            } else {
                // 隐藏状态栏和导航栏
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void openUrlInSystemBrowser(String url) {
        Log.d("Terms","openUrlInSystemBrowser: "+url);
        
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // startActivity throws when no app can handle the URL, and the catch keeps the terms
            // screen alive.
            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace(); // 处理异常
        }
    }
    private void enterUnityActivity() {
        Intent intent = new Intent();
        intent.setClassName(this, "com.galmetix.ironforce_main.UnityMainActivity");
        startActivity(intent);
        // Finishing removes the terms screen from the back stack, so Back from the game does not
        // return here.
        finish();
    }

    private void setPrivacyAccept(boolean b) {
        SharedPreferences sharedPreferences = getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PrivacyAcceptedKey", b);
        // apply writes to disk asynchronously, but the in-memory value is updated at once, so
        // getPrivacyAccept sees it immediately.
        editor.apply();
    }

    private boolean getPrivacyAccept() {
        SharedPreferences sharedPreferences = getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PrivacyAcceptedKey", false);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Detaches the bridge and frees the WebView. This is skipped when onCreate forwarded
            // early and no WebView was made.
            webView.removeJavascriptInterface("Android");
            webView.destroy();
        }
        super.onDestroy();
    }

    private class JSBridge {
        @JavascriptInterface
        public void agree() {
            // JavascriptInterface methods run on a WebView background thread, so preference,
            // activity and WebView work is posted to the UI thread.
            runOnUiThread(() -> {
                setPrivacyAccept(true);
                enterUnityActivity();
            });
        }

        @JavascriptInterface
        public void refuse() {
            runOnUiThread(() -> {
                finish();
            });
        }

        @JavascriptInterface
        public void goBack() {
            runOnUiThread(() -> {
                // With no history, the call does nothing, and it never closes the activity.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back falls through to the default behaviour, finishing the activity rather than
        // navigating the WebView.
        super.onBackPressed();
   }
}
