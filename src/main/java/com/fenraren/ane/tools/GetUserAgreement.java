/*
 * Shows a user-agreement overlay until the user accepts it once. Each call forces landscape,
 * checks a saved flag, and immediately sends status "1" if the agreement was accepted before or
 * "0" otherwise. In the second case it inflates the "agreement" layout into a full-screen frame
 * added to the activity and wires its two buttons to MyOnClickListener, which either records
 * acceptance or ends the process.
 */
package com.fenraren.ane.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetUserAgreement implements FREFunction {

    private static String TAG = "GetUserAgreement";

    /**
     * Static so the static dispatch method can reach it; it holds the context from the latest
     * call.
     */
    private static FREContext _context;
    /**
     * Package-private so MyOnClickListener can hide the overlay when the user accepts.
     */
    FrameLayout mLayout = null;
    RelativeLayout mDialogLayout = null;

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        context.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        try {
            _context = context;

            RUtil.getInstance().init(_context.getActivity());

            SharedPreferences sharedPreferences = _context.getActivity().getSharedPreferences(
                    "userAgreementResult", Context.MODE_PRIVATE);
            // Defaults to false, so a fresh install or cleared app data shows the agreement.
            boolean result = sharedPreferences.getBoolean("userAgreementResult",false);
            if (result){
                context.dispatchStatusEventAsync(TAG, "1");
            }
            else{
                context.dispatchStatusEventAsync(TAG, "0");

                // The frame is created once per instance; later calls reuse it and only make it
                // visible again, so the content view is not added twice.
                if(mLayout == null) {
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                    mLayout = new FrameLayout(_context.getActivity());
                    _context.getActivity().addContentView(mLayout, lp);
                }
                mLayout.setVisibility(View.VISIBLE);

                if(mDialogLayout == null) {
                    mDialogLayout = new RelativeLayout(_context.getActivity());


                    // Inflating with mLayout as the root attaches the layout's views to the frame,
                    // which is why the lookups below search mLayout.
                    RelativeLayout.inflate(_context.getActivity(), RUtil.getInstance().getLayout("agreement"), mLayout);

                    mDialogLayout.setVisibility(View.INVISIBLE);

                    TextView tv = (TextView) mLayout.findViewById(RUtil.getInstance().getID("textViewMsg"));
                    // LinkMovementMethod makes links inside the message text clickable.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    ImageButton button0 = (ImageButton) mLayout.findViewById(RUtil.getInstance().getID("imageButtonOK"));
                    button0.setOnClickListener(new MyOnClickListener(_context, this));
                    ImageButton button1 = (ImageButton) mLayout.findViewById(RUtil.getInstance().getID("imageButtonNO"));
                    button1.setOnClickListener(new MyOnClickListener(_context, this));
                }

                mDialogLayout.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {
            Log.d("GetUserAgreement",e.toString());
            e.printStackTrace();
        }

        return objectString ;
    }

    /**
     * Sends a result from outside call, using the stored static context. An exception, such as one
     * raised before any call has stored a context, is only logged.
     */
    public static void dispatchStatusEventAsync(String status ) {
        try {
            _context.dispatchStatusEventAsync(TAG, status);
        } catch (Exception e) {
            Log.d("dispatchStatusEventAsync",e.toString());
        }
    }

}
