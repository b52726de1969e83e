/*
 * Shows a native alert dialog whose title, message and single button text come from the first
 * three ActionScript string arguments. It returns null without waiting for the user.
 */
package com.fenraren.ane.googlegame.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ShowMessageBox implements FREFunction {

    public FREObject call(FREContext context, FREObject[] freObjects)  {
        FREObject objectString = null;
        try {
            // With fewer than three arguments this throws ArrayIndexOutOfBoundsException, which
            // the catch below swallows, so no dialog appears.
            String title = freObjects[0].getAsString();
            String message = freObjects[1].getAsString();
            String bt = freObjects[2].getAsString();
            new AlertDialog.Builder(context.getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(bt, new DialogInterface.OnClickListener() {
                        // The handler is empty: pressing the button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })

                    .show();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return objectString ;
    }


}
