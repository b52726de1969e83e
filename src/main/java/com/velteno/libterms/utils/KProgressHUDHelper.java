/*
 * Pulls the Dialog out of a KProgressHUD by reading its field named mProgressDialog, so callers
 * can work with the dialog directly.
 */
package com.velteno.libterms.utils;

import android.app.Dialog;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.reflect.Field;

public class KProgressHUDHelper {


    // Reads the HUD's private dialog field via reflection; returns null if that fails.
    public static Dialog getDialog(KProgressHUD hud) {
        Dialog result = null;

        try {
            // Only the runtime class is searched, not superclasses, so passing a subclass of
            // KProgressHUD yields null.
            Field dialogField = hud.getClass().getDeclaredField("mProgressDialog");
            dialogField.setAccessible(true);
            result = (Dialog)dialogField.get(hud);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Also catches a null hud or a failed cast, without logging.
            result = null;
        }

        return result;
    }


}
