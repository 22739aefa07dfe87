/*
 * Tests how the system share sheet's tap-share flow is set up and torn down. `TransActivity`
 * receives the shared items, finishes at once and starts `TapShareService` with the clip data and
 * a read grant. The sheet then binds that service with its own intent, which carries the app's
 * share intent and the source package. While the binding lasts, `OneHopInteraction` holds that
 * bind intent as what a tap sends, and an unbind from the same source clears it. `TapShareDevice`
 * sets the static device state before each test and clears it afterwards.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.miui.mishare.ISystemTapShareSendCallback;
import com.miui.mishare.ISystemTapShareService;
import com.miui.mishare.activity.TransActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The system share sheet binds the tap-share service while it is open. */
@RunWith(RobolectricTestRunner.class)
public class TapShareServiceTest {
    /**
     * The bind action `sheetBind` puts on each intent, which leads `TapShareService` to return the
     * sheet's binder.
     */
    private static final String BIND = "com.miui.mishare.action.SYSTEM_SHARE_BIND_TAP_SHARE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The content uri that each clip in these tests carries.
     */
    private final Uri photo = Uri.parse("content://media/external/images/media/7");

    /** The bind intent the share sheet sends: the app's share intent nested, and its source package. */
    private Intent sheetBind(String type, String sourcePackage) {
        // The MIME type decides whether tap-share applies: in the second test, image/jpeg is
        // accepted and text/plain is not.
        Intent share = new Intent(Intent.ACTION_SEND).setType(type);
        share.setClipData(ClipData.newRawUri(null, photo));
        // The app's share intent is nested under `EXTRA_INTENT`, and the `sourcePackageName` extra
        // names the app that opened the sheet; an unbind is matched on that name.
        return new Intent(BIND).setClassName(app, TapShareService.class.getName())
                .putExtra(Intent.EXTRA_INTENT, share)
                .putExtra("sourcePackageName", sourcePackage);
    }

    @Before
    public void setUp() {
        TapShareDevice.setUp(app);
    }

    @After
    public void tearDown() {
        TapShareDevice.tearDown();
    }

    @Test
    public void shareSheetGrantsUrisThenBindsAndHoldsTheShareUntilItUnbinds() throws Exception {
        Intent trans = new Intent("com.miui.mishare.action.START_TAP_SHARE_SERVICE")
                .setClassName(app, TransActivity.class.getName());
        trans.setClipData(ClipData.newRawUri(null, photo));
        // `setup()` runs the activity through resume, and it has already called finish by then, so
        // it shows no UI.
        assertTrue(Robolectric.buildActivity(TransActivity.class, trans).setup().get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(TapShareService.class.getName(), started.getComponent().getClassName());
        assertEquals(photo, started.getClipData().getItemAt(0).getUri());
        // The started service intent must keep the clip's uri and carry the read grant, so the
        // service can open the photo after the activity has finished.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ServiceController<TapShareService> controller = Robolectric.buildService(TapShareService.class, started).create();
        // Started before the bind, as the share sheet's flow has it; the start id 1 is arbitrary.
        controller.startCommand(0, 1);
        Intent bind = sheetBind("image/jpeg", "com.miui.gallery");
        ISystemTapShareService sheet = ISystemTapShareService.Stub.asInterface(controller.get().onBind(bind));
        OneHopInteraction hop = OneHopInteraction.getInstance();
        assertTrue("a tap now has the sheet's items to send", hop.isNearShareAvailable(false));
        // `assertSame` checks that the service stores the very intent object it was bound with,
        // not a copy.
        assertSame(bind, hop.getShareIntent());
        // Sheet shares use channel 2, the same one as non-Wi-Fi pages in the SDK test.
        assertEquals(2, hop.getSendMode());
        assertTrue(hop.isTapShareEnabled());

        // The registered callback does nothing, because this test checks only that registering
        // succeeds while the sheet is bound.
        sheet.registerSystemTapShareCallback(new ISystemTapShareSendCallback.Stub() {
            @Override
            public void onGetSystemData() {
            }
        });
        // The unbind carries the same intent and therefore the same source package as the bind, so
        // the share is released.
        controller.get().onUnbind(bind);
        // The release takes effect on the main looper, so it is drained before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hop.isNearShareAvailable(false));
        assertNull(hop.getShareIntent());
    }

    @Test
    public void plainTextIsNotTapSharedAndAnotherSheetsUnbindLeavesTheShare() {
        // Created with no start command, so binding alone must be enough to set or keep the share.
        TapShareService service = Robolectric.buildService(TapShareService.class).create().get();
        OneHopInteraction hop = OneHopInteraction.getInstance();
        service.onBind(sheetBind("text/plain", "com.android.notes"));
        // A text/plain share is not offered to tap, so nothing becomes available.
        assertFalse(hop.isNearShareAvailable(false));

        Intent bind = sheetBind("image/jpeg", "com.miui.gallery");
        service.onBind(bind);
        // The unbind names a different source package, so it does not match the gallery binding
        // and the stored share intent stays in place.
        service.onUnbind(sheetBind("image/jpeg", "com.android.fileexplorer"));
        assertSame(bind, hop.getShareIntent());
    }
}
