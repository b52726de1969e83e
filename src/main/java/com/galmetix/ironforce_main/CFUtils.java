/*
 * Bridges native Android work to the Unity side of the game. Every result goes back through
 * UnitySendMessage to the object "CF_sdks", under a callback name taken from the constants here or
 * passed in by the caller. ChekPermissions takes a "~!~"-joined list and asks the system only for
 * the permissions not yet held. It answers "success" or "fail" through OnPermissionSuccess, using
 * a one-shot ZEventCenter listener that is registered before the request goes out. Dialogs and
 * toasts are built on UnityMainActivity.mainActivity, so that activity must already be set.
 */
package com.galmetix.ironforce_main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class CFUtils {
	/**
	 * Delimiter between permission names in ChekPermissions input. String.split reads it as a
	 * regex, which matches it literally because it holds no special characters.
	 */
	public static String SEPARATOR = "~!~";
	private static String TAG = "CFUtils";
	public static void SendMsg2Unity(String funName, String message) {
		SendMsg2Unity(funName, message, TAG);
	}
	
	/**
	 * A null or empty funName drops the call entirely, and a null message becomes "" so Unity
	 * always receives a string.
	 */
	public static void SendMsg2Unity(String funName, String message, String tag) {
		if(funName != null && !funName.isEmpty()) {
			if(message == null) {
				message = "";
			}
			Log.d(tag, "SendMsg2Unity: " + funName + "message: " + message);
			
			UnityPlayer.UnitySendMessage("CF_sdks", funName, message);
		}	
	}
	
	public static void logToUnity(String message) {
		// Nothing is sent until UnityMainActivity.appContext is set, and an IllegalStateException
		// from the send is logged instead of thrown.
		if(UnityMainActivity.appContext != null) {
			try {
				SendMsg2Unity("OnAndroidCallLog", message);
			} catch(IllegalStateException e) {
				Log.e(TAG, "logToAIR: couldn't dispatch AS3 logging event", e);
			}
		}
	}
	
	/**
	 * Returns the PackageManager result for this process, so 0 means granted and any other value
	 * means denied.
	 */
	private static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}

		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}
	
	public static void ChekPermissions(String msg) {
		System.out.println("chekPermissions:"+msg);
		// For example, "android.permission.CAMERA~!~android.permission.RECORD_AUDIO" splits into
		// two names, and each name for which checkSelfPermission does not return 0 is kept for the
		// request.
		String[] permissions = msg.split(SEPARATOR);
		List list =  new ArrayList();
		
		for(int i = 0;i<permissions.length;i++) {
			if(checkSelfPermission(UnityMainActivity.mainActivity, permissions[i]) != 0) {
				list.add(permissions[i]);
				System.out.println("Permission:"+permissions[i]);
			}
		}
		String[] unObtained = new String[list.size()];
		if(list.size() > 0) {
			for(int i = 0;i< list.size();i++) {				
				unObtained[i] = String.valueOf(list.get(i));					
			}
			Log.d("UnityMainActivity", "GetPermission call request");	
			// The listener is registered before RequestPermission so the result event cannot
			// arrive unheard. It removes itself on its first call, so it answers at most one
			// result event.
			ZEventCenter.AddEventListener("On_Request_Permissions_Result", new ZEventFun() {	
				@Override
				public void OnEventCall(ZEvent ev) {
                    ZEventCenter.RemoveEventListener("On_Request_Permissions_Result", this);
                    
                    // Expects arg2 to carry the int[] of grant codes. An empty array leaves
                    // allGranted false and is reported as "fail".
                    int[] grantResults = (int[]) ev.arg2;
                    //得到接收后的结果
                    boolean allGranted = grantResults.length > 0;
                    for (int i = 0; i < grantResults.length; i++) {
                    	if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            //有权限没有通过
                			allGranted = false;
                			break;
                        }
                	}
                    System.out.println("MHUtil.OnEventCall..." + allGranted);
                    if (allGranted) {
                    	SendMsg2Unity("OnPermissionSuccess", "success");
                    	
                    }else {
                    	SendMsg2Unity("OnPermissionSuccess", "fail");
                    	
                    }	
				}
			});
			RequestPermission(unObtained);
		}else {
			Log.d("UnityMainActivity", "GetPermission success");
			// When nothing is missing, Unity is told "success" at once and no system prompt
			// appears.
			SendMsg2Unity("OnPermissionSuccess", "success");
		}
	}
	/**
	 * 请求权限是调用的方法
	 * @param permissions 权限名字
	 */
	public static void RequestPermission(String... permissions) {
		// An empty array sends no request. Both branches request the whole array with request code
		// 22001, and only the first name is logged.
		if(permissions.length > 0) {
			Log.d("UnityMainActivity",permissions[0]);
			if (shouldShowRequestPermissionRationale(UnityMainActivity.mainActivity, permissions[0])) {
				requestPermissions(UnityMainActivity.mainActivity, permissions, 22001);
			} else {
				Log.d("UnityMainActivity", "requestPermissions:"+permissions[0]);
				requestPermissions(UnityMainActivity.mainActivity,permissions, 22001);
				//22001 请求码可以用来区分
			}
		}
	}
	
	public static void requestPermissions(	Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
	
	private static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		boolean result  = activity.shouldShowRequestPermissionRationale(permission);
		return result;
	}
	
	public static void ShowText(String text) {
		//showToast
		Toast toast  =  Toast.makeText(UnityMainActivity.mainActivity, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	public static String ON_INIT = "OnInit";
	public static String ON_LOGIN = "OnLogin";
	public static String ON_BACK_KEY_DOWN = "OSBackKeyDown";
	public static String ON_EXIT_GAME = "OnExitGame";
	public static String ON_PAY = "OnPay";
	public static String ON_LOGOUT = "OnLogOut";
	public static String ON_MORE = "OnMore";
	
	public static void AlertDialog(final String title, final String context,final DialogCallback callback,final String btn1Txt,final String btn2Txt) {
		// The dialog is built inside a Runnable posted to the UI thread, so the caller's thread
		// never touches the views.
		UnityMainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	AlertDialog.Builder builder = new AlertDialog.Builder(UnityMainActivity.mainActivity);
                builder.setTitle(title);
                builder.setMessage(context);
                builder.setPositiveButton(btn1Txt, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface datlg, int which) {
						if(callback != null)
							callback.onConfirmed();
					}
                	
                });
                // The negative button is added only for a non-empty btn2Txt, so a null or "" label
                // gives a single-button dialog. With a null callback, either button just closes
                // the dialog.
                if(btn2Txt != null && !btn2Txt.isEmpty())
                	builder.setNegativeButton(btn2Txt, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface datlg, int which) {
						if(callback != null)
							callback.onCancelled();
					}
                	
                });
                builder.show();
            }
        });
	}
}
