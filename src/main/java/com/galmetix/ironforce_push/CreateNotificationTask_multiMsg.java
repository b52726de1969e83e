/*
 * Downloads an image from the first given URL on the calling thread, then switches to the main
 * thread to put it into a named image view of the expanded notification layout and post the
 * notification. It is a Runnable, so the constructor stores everything and run does all the work.
 * The decoded bitmap is the only value passed from the download step to the main-thread step.
 */
package com.galmetix.ironforce_push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CreateNotificationTask_multiMsg implements Runnable
{
        private RemoteViews _remoteviews;
        /**
         * Written by run on the worker thread and read later in the main-thread callback; null
         * until a decode succeeds.
         */
        private Bitmap _bitmap;
        private URL[] _urls;
        /**
         * Resource entry name, not an id; it is turned into a view id at post time.
         */
        private String _imagecontainer;
        private Notification _notification;
        private NotificationManager _nm;
        private Context _context;

        public CreateNotificationTask_multiMsg(Context context,
											   RemoteViews remoteviews,
											   String imagecontainer,
											   Notification notification,
											   NotificationManager nm,
											   URL... urls)
        {
            _context = context;
            _remoteviews = remoteviews;
            _imagecontainer = imagecontainer;
            _notification = notification;
            _nm = nm;
            _urls = urls;
        }

        /**
         * Blocks on network I/O, so it should run off the main thread; posting waits until the
         * download ends or fails.
         */
        public void run()
        {

            HttpURLConnection connection = null;
            try
            {
                // Only the first URL is fetched; an empty array throws here.
                connection = (HttpURLConnection) _urls[0].openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream in = connection.getInputStream())
                {
                    // decodeStream returns null for bytes that are not a decodable image, so the
                    // bitmap can be null without an exception.
                    _bitmap = BitmapFactory.decodeStream(in);
                }
            }
            catch (IOException e)
            {
                // On failure the bitmap stays null, but the notification is still posted.
                e.printStackTrace();
            }
            finally
            {
                // Still null if openConnection threw, so there is nothing to disconnect.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            // Views must be updated on the main thread
            new Handler(Looper.getMainLooper()).post(() ->
            {
                // getIdentifier returns 0 when no view id with that name exists in the app
                // package.
                _remoteviews.setImageViewBitmap(
                    _context.getResources().getIdentifier(_imagecontainer, "id", _context.getPackageName()),
                    _bitmap);
                _notification.bigContentView = _remoteviews;
                // A fixed id of 0 replaces any earlier notification this app posted with id 0.
                _nm.notify(0, _notification);
            });
        }
}
