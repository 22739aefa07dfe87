/*
 * End-to-end tests of the share sheet. An ACTION_SEND or ACTION_SEND_MULTIPLE intent opens
 * MiShareActivity, and the share service runs discovery on a fake radio. A phone the radio reports
 * appears as a tile in the device-list dialog, and tapping the tile starts the service with a
 * SEND_TASK intent carrying a MiShareTask. Set-up, start delivery and polling come from
 * MiShareServiceTest's static helpers, and its stopShareServices runs after each test. The tests
 * check the task's device, item count and clip contents, and that a cancel broadcast finishes the
 * sheet.
 */
package com.miui.mishare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.app.view.DeviceView;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.MiShareServiceTest;
import com.miui.mishare.connectivity.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MiShareActivityTest {

    /**
     * Kept in a field so a test can still reach the activity after shareAndTapPhone returns, as
     * the cancel check does.
     */
    private ActivityController<MiShareActivity> sheet;

    @After
    public void stopShareServices() {
        // A fresh MiShareServiceTest is created only to run its clean-up, so services started here
        // do not carry into the next test.
        new MiShareServiceTest().stopShareServices();
    }

    /**
     * Opens the share sheet with this share intent, lets the radio report a phone, taps its tile
     * and returns the service start the tap made.
     */
    private Intent shareAndTapPhone(Intent share) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // readyDevice returns the fake radio through which the test later reports a peer.
        MiShareServiceTest.FakeRadio radio = MiShareServiceTest.readyDevice(app);
        ServiceController<MiShareService> service = MiShareServiceTest.startShareService(app);
        // setClassName points the caller's share intent straight at MiShareActivity, so no chooser
        // takes part.
        sheet = Robolectric.buildActivity(MiShareActivity.class,
                share.setClassName(app, MiShareActivity.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the device list dialog is shown", ShadowDialog.getLatestDialog().isShowing());
        // The service starts made so far are delivered to the service controller only now, after
        // the device-list dialog is showing.
        MiShareServiceTest.deliverStarts(app, service);
        // await polls until the service has begun discovery on the fake radio, because a phone
        // reported before that has no discovery to land in.
        assertTrue(MiShareServiceTest.await(() -> radio.discovery != null));
        radio.reportPhone("peer-1");
        assertTrue("the found phone is listed", MiShareServiceTest.await(() -> deviceTile() != null));
        // Clicking the first DeviceView stands in for the user's tap. nextStart then returns the
        // service start with the SEND_TASK action.
        deviceTile().performClick();
        return MiShareServiceTest.nextStart(app, "com.miui.mishare.action.SEND_TASK");
    }

    @Test
    public void shareSheetSendShowsDevicesAndTapSendsTaskToService() throws Exception {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        Intent sent = shareAndTapPhone(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, photo));

        assertNotNull("the tap starts the share service with the task", sent);
        assertEquals(MiShareService.class.getName(), sent.getComponent().getClassName());
        MiShareTask task = sent.getParcelableExtra("task");
        assertEquals("peer-1", task.device.getDeviceId());
        // A single shared stream gives a count of 1, and the clip's first item is the photo URI.
        assertEquals(1, task.count);
        assertEquals(photo, task.clipData.getItemAt(0).getUri());
    }

    @Test
    public void sendMultipleKeepsEveryStreamAndExtrasAndTapShareClosesTheSheet() throws Exception {
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/video/media/2");
        Intent sent = shareAndTapPhone(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, second)))
                .putExtra(Intent.EXTRA_SUBJECT, "holiday"));

        ClipData clip = ((MiShareTask) sent.getParcelableExtra("task")).clipData;
        // Two streams plus one item carrying the remaining extras give three clip items, with the
        // streams in their original order and the extras item last.
        assertEquals(3, clip.getItemCount());
        assertEquals(first, clip.getItemAt(0).getUri());
        assertEquals(second, clip.getItemAt(1).getUri());
        assertEquals("the other extras ride along", "holiday",
                clip.getItemAt(2).getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

        // CANCEL_SHARE_DIALOG is sent as an ordinary broadcast. After the looper idles, the sheet
        // must be finishing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.miui.mishare.action.CANCEL_SHARE_DIALOG"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a tap-share taking over closes the sheet", sheet.get().isFinishing());
    }

    /**
     * Returns the first DeviceView child of the latest dialog's device list, or null while none is
     * listed. await relies on that null as its "not yet" answer.
     */
    private static DeviceView deviceTile() {
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof DeviceView) {
                return (DeviceView) child;
            }
        }
        return null;
    }
}
