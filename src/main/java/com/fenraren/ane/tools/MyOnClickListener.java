/*
 * Handles the agreement buttons. The OK button hides the overlay, reports "1" and saves acceptance
 * so later GetUserAgreement calls skip the overlay; the NO button ends the app process.
 */
package com.fenraren.ane.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.adobe.fre.FREContext;

class MyOnClickListener implements View.OnClickListener {
    private GetUserAgreement _Calllistener;
    private FREContext _context;

    public MyOnClickListener(FREContext context, GetUserAgreement calllistener) {
        _context = context;
        _Calllistener = calllistener;
    }



    //重写onClick事件
    public void onClick(View v) {

        // The two buttons are told apart by comparing the clicked view's ID with IDs resolved by
        // name through RUtil.
        if(v.getId() == RUtil.getInstance().getID("imageButtonOK"))
        {
            _Calllistener.mLayout.setVisibility(View.INVISIBLE);
            _Calllistener.mDialogLayout.setVisibility(View.INVISIBLE);

            GetUserAgreement.dispatchStatusEventAsync("1");

            SharedPreferences.Editor sharedata = _context.getActivity().getSharedPreferences(
                    "userAgreementResult", Context.MODE_PRIVATE).edit();
            sharedata.putBoolean("userAgreementResult", true);
            // apply writes the flag asynchronously, after the status event has already been sent.
            sharedata.apply();
        }
        else  if(v.getId() == RUtil.getInstance().getID("imageButtonNO"))
        {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }
}
