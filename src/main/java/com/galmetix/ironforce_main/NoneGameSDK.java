/*
 * Do-nothing IGameSDK. Every call returns without effect and sends no message to Unity, so no
 * Unity callback ever fires from it. GetVersion reports "1.0.0", and both key hooks return false,
 * leaving input to the default handling.
 */
package com.galmetix.ironforce_main;

import android.view.KeyEvent;

public class NoneGameSDK extends IGameSDK {

	@Override
	public String GetVersion() {
		return "1.0.0";
	}
	@Override
	public void Init(String args) {
		
	}

	@Override
	public void Login(String eventName) {
		
	}

	@Override
	public void Pay(String eventName) {
		
	}

	@Override
	public void ExitGame(String eventName) {
		
	}

	@Override
	public void Logout(String eventName) {
		
	}

	@Override
	public void SwitchAccount(String eventName) {
		
	}

	@Override
	public void TraceEvent(String eventName, String eventValu) {
		
	}

	@Override
	public void More(String eventName, String eventValu) {
	}
	
	// 当返回 true 时，按键事件不会继续处理
	@Override
	public boolean OnKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	// 当返回 true 时，返回键事件不会继续处理
	@Override
	public boolean OnBackPressed() {
		return false;
	}
	
}
