/*
 * Tests the tap-share SDK binder that apps use to register a send callback, and how that
 * registration shows up in `OneHopInteraction`. Each test binds `TapShareSdkService` through
 * `bindTapShare`, sets the Binder calling uid with `ShadowBinder`, and then calls register or
 * unregister. The tests then ask the `OneHopInteraction` singleton whether a tap has something to
 * send and which channel it uses. `TapShareDevice` prepares the static device state before each
 * test and clears it afterwards, together with the calling uid, so singletons do not carry over
 * between tests. `AppCallback` and `bean` are public static so other tests can build the same
 * objects.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.miui.mishare.tapshare.ITapShareSendCallback;
import com.miui.mishare.tapshare.ITapShareService;
import com.miui.mishare.tapshare.TapShareSendBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** An app binds the tap-share SDK service and registers the source of what a tap sends. */
@RunWith(RobolectricTestRunner.class)
public class TapShareBinderTest {
    /**
     * The Robolectric application of the current test, used for the package manager and global
     * settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The registering app's side of the callback. */
    public static class AppCallback extends ITapShareSendCallback.Stub {
        /**
         * Records each callback as a short string in arrival order; a copy-on-write list lets the
         * test read it while binder callbacks append to it.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Returned from `getSdkVersion`; every registration in these tests passes 2.
         */
        private final int sdkVersion;

        public AppCallback(int sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        @Override
        public int getSdkVersion() {
            return sdkVersion;
        }

        @Override
        public void onSendResult(int result) {
            calls.add("result " + result);
        }

        @Override
        public void onTapShareCancel() {
            calls.add("cancel");
        }

        @Override
        public void onTapShareSend() {
            calls.add("send");
        }

        @Override
        public void onTapShareSendV2(Bundle bundle) {
            // `Bundle.getInt` yields 0 when the key is absent, so a missing platform is logged as
            // "sendV2 0".
            calls.add("sendV2 " + bundle.getInt("key_device_platform"));
        }
    }

    /** A send bean as the SDK writes it: title, subtitle, content, action, sender, senderName, uri, previews. */
    public static TapShareSendBean bean(String action, String title) {
        // The fields are written in exactly the order `TapShareSendBean.CREATOR` reads them, and a
        // change on either side would shift every later field.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(title);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeString(action);
        parcel.writeString(null);
        parcel.writeString(null);
        // A null uri parcelable followed by -1: Parcel's convention for a null list, used here for
        // the previews.
        parcel.writeParcelable(null, 0);
        parcel.writeInt(-1);
        // Rewinds to the start so `createFromParcel` reads from the first field rather than from
        // the end of the written data.
        parcel.setDataPosition(0);
        TapShareSendBean bean = TapShareSendBean.CREATOR.createFromParcel(parcel);
        // Recycled only after creation, once the bean holds its own values.
        parcel.recycle();
        return bean;
    }

    public static ITapShareService bindTapShare() {
        // Built and created through Robolectric so that `onBind` runs on a service in its normal
        // lifecycle state.
        TapShareSdkService service = Robolectric.buildService(TapShareSdkService.class).create().get();
        // The SDK bind action selects the app-facing binder; `asInterface` returns the local stub,
        // so calls run on the test thread.
        return ITapShareService.Stub.asInterface(
                service.onBind(new Intent("com.miui.mishare.action.APP_BIND_TAP_SHARE")));
    }

    @Before
    public void setUp() {
        TapShareDevice.setUp(app);
    }

    @After
    public void tearDown() {
        // Clears the calling uid the tests set, so later tests run as the default caller again.
        ShadowBinder.reset();
        TapShareDevice.tearDown();
    }

    @Test
    public void systemSettingsWifiPageRegistersOnTheBasicChannelUntilItUnregisters() throws Exception {
        ITapShareService tapShare = bindTapShare();
        // The SDK binder reports service version 1.
        assertEquals(1, tapShare.getServiceVersion());
        OneHopInteraction hop = OneHopInteraction.getInstance();
        // With no callback registered, a tap has nothing to send.
        assertFalse(hop.isNearShareAvailable(false));

        AppCallback settings = new AppCallback(2);
        // Uid 1000 is Android's system uid, so the registration comes from a system caller.
        ShadowBinder.setCallingUid(1000);
        tapShare.registerTapShareSendCallback(settings, "com.android.settings.wifi.list");
        // Registration finishes on the main looper, so the availability check runs only after it
        // has been drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a tap now has something to send", hop.isNearShareAvailable(false));
        // The source string chooses the channel: this Wi-Fi list page gets 1, while
        // `com.miui.notes` in the next test gets 2.
        assertEquals("Wi-Fi pages use channel 1", 1, hop.getSendMode());

        tapShare.unregisterTapShareSendCallback(settings);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering the same callback object from the same uid clears availability once the
        // main looper has run.
        assertFalse(hop.isNearShareAvailable(false));
    }

    @Test
    public void unauthorisedAppsOtherCallersAndSetupWizardAreRefused() throws Exception {
        ITapShareService tapShare = bindTapShare();
        OneHopInteraction hop = OneHopInteraction.getInstance();

        // a third-party app: not system, not signed like us, and the vendor auth does not pass it
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.thirdparty";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The uid links the package to the Binder caller: the package manager maps 10123 back to
        // this package when the service checks who is calling.
        other.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(other);
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, other.packageName);
        ShadowBinder.setCallingUid(10123);
        tapShare.registerTapShareSendCallback(new AppCallback(2), "com.example.thirdparty");
        // Availability stays false after the call, which shows the registration was refused.
        assertFalse(hop.isNearShareAvailable(false));

        // during the setup wizard even the system may not register
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        ShadowBinder.setCallingUid(1000);
        tapShare.registerTapShareSendCallback(new AppCallback(2), "com.miui.notes");
        // No main-looper idle is needed here or below, because each assertion checks state right
        // after the call returns.
        assertFalse(hop.isNearShareAvailable(false));

        // once registered, only the registering uid may send or unregister
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        AppCallback notes = new AppCallback(2);
        tapShare.registerTapShareSendCallback(notes, "com.miui.notes");
        assertTrue(hop.isNearShareAvailable(false));
        assertEquals("other pages use channel 2", 2, hop.getSendMode());
        // The unregister comes from a different uid than the one that registered, so the callback
        // stays and availability stays true.
        ShadowBinder.setCallingUid(10123);
        tapShare.unregisterTapShareSendCallback(notes);
        assertTrue(hop.isNearShareAvailable(false));
    }
}
