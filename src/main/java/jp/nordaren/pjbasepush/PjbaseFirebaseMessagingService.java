/*
 * Handles incoming Firebase push messages: when no Unity activity is set it builds and posts a
 * system notification itself, otherwise it hands the message to the parent listener. The
 * notification reads title, body, image_url and media_url from the message data, picks its launch
 * activity and small icon from optional app resources, and attaches a picture fetched over HTTP or
 * taken as the first frame of a media source. The two static helpers do the blocking download or
 * frame extraction and return null on any exception, so the notification is still posted without a
 * picture.
 */
package jp.nordaren.pjbasepush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PjbaseFirebaseMessagingService extends ListenerService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("pjbase", "PjbaseFirebaseMessagingService");
        // A null message always goes to the parent; a non-null one is handled here only while
        // UnityPlayer has no current activity.
        if ((remoteMessage != null) && (UnityPlayer.currentActivity == null)) {
            sendNotification(remoteMessage.getData());
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    private void sendNotification(Map<String, String> data) {
        Context context = getApplicationContext();
        String title = data.get("title");
        String msg = data.get("body");
        String img_url = data.get("image_url");
        String media_url = data.get("media_url");

        Class clazz = MessagingUnityPlayerActivity.class;
        // An app can override the launch activity with a string resource of this name holding a
        // fully qualified class name; getIdentifier returns 0 when it is absent, and a class that
        // cannot be loaded also keeps the default.
        int nResourceID = context.getResources().getIdentifier("notice_override_activity_classname", "string", context.getPackageName());
        if(nResourceID != 0) {
            try {
                clazz = Class.forName(context.getResources().getString(nResourceID));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(context, clazz);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        PackageManager pm = context.getPackageManager();

        ApplicationInfo info;
        try {
            // Application info supplies the fallback icon and label, so without it no notification
            // is posted.
            info = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // This channel id must match the one created below for API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id");
        builder.setContentIntent(contentIntent);
        // A drawable named notice_icon, if present, replaces the app icon as the small icon.
        int resourceID = context.getResources().getIdentifier("notice_icon", "drawable", context.getPackageName());
        if(resourceID != 0) {
            builder.setSmallIcon(resourceID);
        } else {
            builder.setSmallIcon(info.icon);
        }

        // A missing or empty title falls back to the app's label.
        if (title != null && !title.isEmpty()) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(info.loadLabel(pm).toString());
        }

        builder.setTicker(msg);
        builder.setContentText(msg);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Bitmap bitmap = null;

        // image_url wins over media_url when both are set; either fetch runs on the calling thread
        // before the notification is posted.
        if (img_url != null && !img_url.isEmpty()) {
            bitmap = getBitmapFromUrl(img_url);
        } else if (media_url != null && !media_url.isEmpty()) {
            bitmap = getBitmapFromMediaUrl(media_url);
        }

        if (bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
            style.bigPicture(bitmap);

            builder.setLargeIcon(bitmap);
        }

        // A message without a picture still gets the app icon as large icon here; if decoding that
        // resource fails, no large icon is set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), info.icon);
            }

            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel does not reset it, so calling this for every
            // notification is allowed.
            NotificationChannel channel = new NotificationChannel("channel_id", "default", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        // Math.random in [0,1) times 10000, truncated, plus 1 gives an id from 1 to 10000, so
        // messages usually show separately; a repeated id replaces the earlier notification.
        int notification_id = (int) (Math.random() * 10000) + 1;
        manager.notify(notification_id, builder.build());
    }

    /**
     * A malformed URL, network error or non-HTTP connection type lands in the catch and yields
     * null; the connection is disconnected either way.
     */
    private static Bitmap getBitmapFromUrl(String urlstr) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlstr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * The empty header map selects the setDataSource overload that accepts a network URL; the
     * retriever is released even after a failure, with release errors only logged.
     */
    private static Bitmap getBitmapFromMediaUrl(String url)
    {
        Bitmap bitmap = null;

        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }

            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
