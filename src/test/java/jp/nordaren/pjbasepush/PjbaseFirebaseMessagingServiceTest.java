/*
 * Tests, under Robolectric, how the push service either turns an incoming data message into a
 * notification or hands it on to the game's listener. setUp resets the two pieces of static state
 * the tests share, which are the running activity and the listener's message list, and then
 * creates the service and its notification manager. Each notification test sends its message
 * through post, which checks that exactly one notification appeared and then clears the manager.
 * The picture test serves a PNG from a local HTTP server and registers a video frame, so each
 * picture size shows which source it came from.
 */
package jp.nordaren.pjbasepush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import javax.imageio.ImageIO;

import jp.bravator.dasshutsu.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PjbaseFirebaseMessagingServiceTest {

    private PjbaseFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        // Both fields are static, so without this reset a running activity or messages from an
        // earlier test would carry over into the next one.
        UnityPlayer.currentActivity = null;
        ListenerService.messages.clear();
        service = Robolectric.setupService(PjbaseFirebaseMessagingService.class);
        manager = service.getSystemService(NotificationManager.class);
    }

    /**
     * Arguments alternate key and value, so their count must be even.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("game");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    // Sends the message and returns the one notification that it posted.
    private Notification post(String... keysAndValues) {
        service.onMessageReceived(message(keysAndValues));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Cancelling leaves the manager empty, so the size check in the next post counts only that
        // post's own notification.
        manager.cancelAll();
        return notification;
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Compares the two sizes as one string such as 40x20, so a failure shows width and height
        // together.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void notificationTakesTitleOrAppLabelAndOpensGame() {
        Notification titled = post("title", "A", "body", "B");
        assertEquals("A", titled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", titled.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel_id", titled.getChannelId());
        assertEquals(R.drawable.push_icon, titled.getSmallIcon().getResId());
        assertEquals(MessagingUnityPlayerActivity.class.getName(),
                shadowOf(titled.contentIntent).getSavedIntent().getComponent().getClassName());

        // With an empty title, the notification is expected to fall back to the label Game. Since
        // no game activity is running, nothing may reach the listener.
        Notification untitled = post("title", "", "body", "C");
        assertEquals("Game", untitled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", untitled.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ListenerService.messages.isEmpty());
    }

    @Test
    public void pictureComesFromImageUrlElseMediaFrame() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String image = base + "/image.png";
            String media = base + "/clip.mp4";
            // The frame is 30x45 at time 0 and the PNG is 40x20, so a picture's size tells whether
            // it came from the media URL or from the image URL.
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(media, new HashMap<String, String>()), 0,
                    Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888));

            Notification fetched = post("body", "B", "image_url", image);
            assertSize(40, 20, fetched.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertSize(40, 20, fetched.getLargeIcon().getBitmap());
            assertSize(30, 45, post("body", "B", "media_url", media).extras.getParcelable(Notification.EXTRA_PICTURE));
            // With both URLs given, the 40x20 size shows that image_url takes precedence.
            assertSize(40, 20, post("body", "B", "image_url", image, "media_url", media).extras.getParcelable(Notification.EXTRA_PICTURE));

            // No context serves this path, so the download fails. The picture is left out and the
            // large icon is expected to be a 32x32 bitmap.
            Notification missing = post("body", "B", "image_url", base + "/missing.png");
            assertFalse(missing.extras.containsKey(Notification.EXTRA_PICTURE));
            assertSize(32, 32, missing.getLargeIcon().getBitmap());
        } finally {
            // Stopping with no delay releases the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void runningGameOrNullMessageGoesToListener() {
        // Creating the activity sets UnityPlayer.currentActivity, which marks the game as running.
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
        RemoteMessage message = message("title", "A", "body", "B");
        service.onMessageReceived(message);
        UnityPlayer.currentActivity = null;
        // Once the game has stopped, a null message is still expected to be forwarded rather than
        // posted.
        service.onMessageReceived(null);

        assertEquals(2, ListenerService.messages.size());
        // assertSame checks that the very same message object was forwarded, and in arrival order.
        assertSame(message, ListenerService.messages.get(0));
        assertNull(ListenerService.messages.get(1));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
