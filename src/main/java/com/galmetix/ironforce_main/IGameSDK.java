/*
 * Abstract contract for a platform SDK adapter whose calls take string arguments from the game,
 * with results going back to Unity through CFUtils. The key hooks default to false so input is
 * handled normally.
 */
package com.galmetix.ironforce_main;

import android.view.KeyEvent;

public abstract class IGameSDK{
	protected String GetVersion() {
		return "";
	}
	public abstract void Init(String args);
	public abstract void Login(String args);
	public abstract void Pay(String args);
	public abstract void ExitGame(String args);
	public abstract void Logout(String args);
	public abstract void SwitchAccount(String args);
	public abstract void TraceEvent(String eventName, String eventValu);
	public abstract void More(String eventName, String eventValu);
	protected void SendOnMore(String eventName,String msg) {
		// For example, ("share", "ok") sends "share|-|ok" to the OnMore callback.
		CFUtils.SendMsg2Unity(CFUtils.ON_MORE, eventName+"|-|"+msg);
	}
	
	// 当返回 true 时，按键事件不会继续处理
	protected boolean OnKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	// 当返回 true 时，返回键事件不会继续处理
	protected boolean OnBackPressed() {
		return false;
	}
	
}
