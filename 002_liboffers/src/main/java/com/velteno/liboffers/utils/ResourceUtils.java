/*
 * Reads a raw resource completely into a String through the injected Context, decoding the bytes
 * as UTF-8. The context field must be set before readRawResourceAsString runs. ResourceUtils_
 * assigns it in bindContext.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.util.Log;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@EBean
public class ResourceUtils {

    // Root context injected by AndroidAnnotations.
    @RootContext
    Context context;

    public String readRawResourceAsString(final int resourceId) {
        InputStream inStream = context.getResources().openRawResource(resourceId);
        if (inStream == null) {
            return null;
        }

        String result = null;
        BufferedInputStream bis = null;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            bis = new BufferedInputStream(inStream);
            int c = -1;

            // Copies one byte per call. The BufferedInputStream keeps these single-byte reads from
            // going to the underlying stream each time.
            while ((c = bis.read()) != -1) {
                baos.write(c);
            }

            result = new String(baos.toByteArray(), "UTF-8");

        } catch (final Throwable t) {
            // Any read or decoding failure inside the try is logged and turned into a null result.
            // The finally block still closes the stream.
            Log.e("Offers", "Unable to read raw resource " + resourceId, t);
            return null;

        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Throwable t) {
                }
            }
        }

        return result;
    }
}
