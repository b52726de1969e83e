/*
 * Empty ILifeCycle implementation: each callback ignores its arguments and returns, so it fits
 * wherever a lifecycle receiver is required but nothing should react. None of its methods touch
 * the Intent, Bundle or Configuration passed in, so null arguments are harmless.
 */
package com.galmetix.ironforce_main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class NoneLifeCycle implements ILifeCycle {

	@Override
	public void OnStart() {
		
	}

	@Override
	public void OnRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		
	}

	@Override
	public void OnDestroy() {
		
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void OnStop() {
		
	}

	@Override
	public void OnResume() {
		
	}

	@Override
	public void OnConfigurationChanged(Configuration newConfig) {
		
	}

	@Override
	public void OnNewIntent(Intent intent) {
		
	}
	
	@Override
	public void OnSaveInstanceState(Bundle outState) {}

	@Override
	public void OnPause() {}

	@Override
	public void OnRestart() {}

	@Override
	public void OnRestoreInstanceState(Bundle savedInstanceState) {}
}
