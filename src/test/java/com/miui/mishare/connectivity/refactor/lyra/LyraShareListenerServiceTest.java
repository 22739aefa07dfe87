/*
 * Robolectric tests that drive LyraShareListenerService through two entry paths. The first binds
 * the static-config interface and notifies a connection request. It waits until FakeContinuity
 * records a server under "miNfcShare", then pushes a channel confirmation into that server. It
 * takes the RECEIVE_FROM_LYRA start intent the service produces, feeds it back into the same
 * service controller, and waits for the channel to be confirmed. The second test posts a
 * notification and starts the service with a click intent carrying file infos. It checks which
 * activity was launched and that the notification is gone.
 */
package com.miui.mishare.connectivity.refactor.lyra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import com.miui.mishare.file.FileInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import com.miui.mishare.connectivity.SettingsUtils;
import constants.AppConstants;
import com.xiaomi.continuity.FakeContinuity;
import com.xiaomi.continuity.IStaticConfigService;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress"},
        shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class})
public class LyraShareListenerServiceTest {

    /** The continuity service binds, notifies a connection request and confirms a channel. */
    @Test
    public void channelConfirmFromContinuityServiceStartsLyraReceive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Consent and permissions are recorded before the service is created or bound, so its
        // start-up and bind paths see an app that is already permitted.
        grantConsentAndPermissions(app);
        FakeContinuity.installService(app);
        ServiceController<LyraShareListenerService> controller = Robolectric.buildService(LyraShareListenerService.class).create();
        LyraShareListenerService service = controller.get();

        // The service's own binder for the static-config action is wrapped and called directly,
        // without a ServiceConnection.
        IStaticConfigService config = IStaticConfigService.Stub.asInterface(
                service.onBind(new Intent("com.xiaomi.continuity.action.STATIC_CONFIG_ACTION")));
        Intent request = new Intent("com.xiaomi.continuity.action.REQUEST_CONNECTION");
        ServiceName name = new ServiceName.Builder().setPackageName(app.getPackageName()).setName("miNfcShare").build();
        request.putExtra("com.xiaomi.continuity.EXTRA_SERVICE_NAME", name);
        config.onNotify(request);
        // Idling the main looper lets any work that onNotify posted to the main thread run before
        // the test starts polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("listener registered with the continuity service",
                FakeContinuity.await(() -> FakeContinuity.servers.containsKey("miNfcShare")));

        // Channel id 7 is the value checked later, both in the start intent's extras and in the
        // "confirm 7 0" call.
        FakeContinuity.toServer("miNfcShare", l -> l.onChannelConfirmV2("peer-device", name, 7,
                new ConfirmInfoV2(3, "", AppConstants.ANDROID_APP_PACKAGE, "", 1, 2, "", new byte[0])));
        ShadowApplication shadowApp = shadowOf(app);
        // A one-element array lets the polling lambda store the matching intent, because a lambda
        // can only capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue("receive started", FakeContinuity.await(() -> {
            // getNextStartedService consumes started intents in order, so non-matching ones are
            // dropped, while a match stays in started[0] across later polls.
            Intent next = shadowApp.getNextStartedService();
            if (next != null && "com.miui.mishare.action.RECEIVE_FROM_LYRA".equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        }));
        assertEquals("miNfcShare", started[0].getStringExtra("service_name"));
        assertEquals(7, started[0].getIntExtra("key_channel_id", -1));

        // Delivering the intent through the same controller hands it to the same service instance
        // that received the channel, with flags 0 and start id 2.
        controller.withIntent(started[0]).startCommand(0, 2);
        assertTrue("channel 7 accepted by the receive task: " + FakeContinuity.calls,
                FakeContinuity.await(() -> FakeContinuity.calls.contains("confirm 7 0")));
    }

    /** Tapping the received-files notification opens the received images in the gallery's review. */
    @Test
    public void receivedImagesOpenInGalleryReview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter review = new IntentFilter("com.miui.mishare.connectivity.action.REVIEW");
        review.addDataType("image/*");
        review.addDataType("video/*");
        ComponentName gallery = new ComponentName("com.miui.gallery", "com.miui.gallery.Review");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, review);
        ArrayList<FileInfo> files = new ArrayList<>();
        // Writes two one-byte files, then adds a third FileInfo for gone.jpg, which is never
        // written.
        for (String name : new String[] {"a.jpg", "b.mp4"}) {
            File file = new File(app.getExternalFilesDir(null), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {1});
            }
            files.add(new FileInfo(Uri.fromFile(file).toString(), name.endsWith("jpg") ? "image/jpeg" : "video/mp4", FileInfo.TYPE_CONTENT));
        }
        files.add(new FileInfo(Uri.fromFile(new File(app.getExternalFilesDir(null), "gone.jpg")).toString(), "image/jpeg", FileInfo.TYPE_CONTENT));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Posted under id 42, the same id the click intent carries, so the assertion at the end
        // can check that it was removed.
        nm.notify(42, new Notification.Builder(app, "x").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        Intent click = new Intent("com.miui.mishare.action.FOCUS_NOTIFICATION_RECEIVE_CLICK")
                .putExtra("notification_id", 42)
                .putParcelableArrayListExtra("file_info", files);
        Robolectric.buildService(LyraShareListenerService.class, click).create().startCommand(0, 1);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.miui.mishare.connectivity.action.REVIEW", opened.getAction());
        // The expected type is video/mp4, the MIME type of b.mp4, even though a.jpg is an image.
        assertEquals("video/mp4", opened.getType());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A null lookup means notification 42 is no longer posted after the click.
        assertEquals(null, shadowOf(nm).getNotification(42));
    }

    /** What the consent screen and the permission dialogs record. */
    public static void grantConsentAndPermissions(Application app) {
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_SCAN", "android.permission.NEARBY_WIFI_DEVICES",
                "android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION");
    }
}
