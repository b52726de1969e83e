/*
 * Mirrors the Activity lifecycle and result callbacks under capitalised names, so a component can
 * receive them without subclassing the activity. NoneLifeCycle is the do-nothing implementation.
 */
package com.galmetix.ironforce_main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface ILifeCycle {		
	void OnStart();

	void OnRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults);
	void OnDestroy();

	void OnActivityResult(int requestCode, int resultCode, Intent data);

	void OnStop();
	void OnResume();
	void OnConfigurationChanged(Configuration newConfig);

	void OnNewIntent(Intent intent);

	void OnSaveInstanceState(Bundle outState);

	void OnPause();

	void OnRestart();

	void OnRestoreInstanceState(Bundle savedInstanceState);
}
