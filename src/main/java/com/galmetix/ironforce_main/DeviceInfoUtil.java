/*
 * Supplies device identifiers to the game. A lazily created singleton starts OpenUDID syncing
 * against UnityMainActivity.mainActivity. getDeviceID returns that ID once the sync is ready and
 * ANDROID_ID before then. getIDFA fetches the advertising ID by reflection, so the app still runs
 * without Play services, and it returns "" on any failure.
 */
package com.galmetix.ironforce_main;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.galmetix.ironforce_main.OpenUDID.OpenUDIDManager;

import java.lang.reflect.Method;

public class DeviceInfoUtil {
    private static DeviceInfoUtil _instance;
	private final String TAG = "DeviceInfoUtil";
	
	private DeviceInfoUtil() {
		startDeviceID();
	}
	/**
	 * The first call builds the instance and starts the OpenUDID sync, so
	 * UnityMainActivity.mainActivity must be set by then.
	 */
	public static DeviceInfoUtil instance() {
		if(_instance == null) 
			_instance = new DeviceInfoUtil();
		return _instance;
	}

	
	private void startDeviceID() {
		try {
			if(!OpenUDIDManager.isInitialized()) {
				OpenUDIDManager.sync(UnityMainActivity.mainActivity);
			}
		}catch(Exception e) {
			Log.e(TAG, "startDeviceID: ", e);
		}
	}
	public String getDeviceID() {
		String ret = "";
		// Until the sync has finished, callers get ANDROID_ID instead, so two calls in one session
		// can return different values.
		if(OpenUDIDManager.isInitialized()) {	
			Log.d(TAG, "OpenUDID Get UDID: " + OpenUDIDManager.getOpenUDID());
			ret = OpenUDIDManager.getOpenUDID();
		} else {
			ret = Settings.Secure.getString(UnityMainActivity.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.d(TAG, "android_id: " + ret);
		}	
		return ret;
	}
	public String getMacAddress() {
		String mac = "";
		WifiManager wifi=(WifiManager) UnityMainActivity.appContext.getSystemService(Context.WIFI_SERVICE);     
		if (wifi != null) {
		    WifiInfo info = wifi.getConnectionInfo();
		    mac = info.getMacAddress();
		}
		return mac;
	}
	
	public String getIDFA() {
		String idfa = "";
		
		try {
			// 1. 检查 Google Play 服务是否可用
			Class<?> adClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method getInfoMethod = adClientClass.getMethod("getAdvertisingIdInfo", Context.class);
			// The static method is invoked with a null receiver. Any failure, including one thrown
			// inside it, lands in the catches below and leaves idfa empty.
			Object adInfo = getInfoMethod.invoke(null, UnityMainActivity.appContext);
			
			if(adInfo != null) {
				Class adInfocls = adInfo.getClass();
				
				Method getIdMethod = adInfocls.getMethod("getId");
				
				Object id = getIdMethod.invoke(adInfo);	

				idfa = (id != null) ? id.toString() : "";
			}
			
		} catch(ClassNotFoundException e) {
			// GMS 不存在 - 无 GMS 环境，这是正常情况
			Log.w(TAG, "GMS 未安装，无法获取 GAID（正常行为）");
		} catch(NoSuchMethodException e) {
			// 方法签名不存在
			Log.w(TAG, "Google Play Ads 方法签名不存在");
		}catch(Exception e) {
			Log.w(TAG, "获取 GAID 失败：" + e.getMessage());
		}
		
		return (idfa != null) ? idfa : "";
	}
	
}
