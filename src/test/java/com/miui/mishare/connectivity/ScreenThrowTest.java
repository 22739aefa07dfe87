/*
 * Checks that the share service drives a separate casting app over a bound binder, using
 * `FakeCastService` in place of that app. `startShareService` installs the casting package, routes
 * its bind intent to the `FakeCastService` binder and starts `MiShareService`. Each test then
 * calls the share interface and idles the main looper after each call, so queued work reaches the
 * binder before the next call. Assertions read the codes, client ids and cast types the binder
 * recorded, which all share one index per call.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.miui.mishare.IMiShareService;
import com.miui.mishare.IScreenThrowListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenThrowTest {

    /** Plays the separate casting app: records each request and its client id, answers 0 (OK). */
    private static class FakeCastService extends Binder {
        /**
         * Transaction codes in arrival order; `clients` and `castTypes` get exactly one entry per
         * call, so index i in all three lists describes the same call.
         */
        final List<Integer> codes = new ArrayList<>();
        final List<String> clients = new ArrayList<>();
        final List<Integer> castTypes = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws if the caller wrote a different interface token, so any call the share
            // service sends under another descriptor fails here.
            data.enforceInterface("com.drariro.sdk.cast.IDrariRoCastServiceV2");
            // The client id is read first, before any argument, so every call in this protocol
            // must begin with the caller's package name as a string.
            clients.add(data.readString());
            codes.add(code);
            // startWithUI and stopConnect carry the cast type; the others carry a binder or nothing.
            boolean typed = code == FIRST_CALL_TRANSACTION + 5 || code == FIRST_CALL_TRANSACTION + 6;
            // -1 is stored for calls without a cast type so that `castTypes` stays aligned with
            // `codes`; for example `castTypes.get(1)` is the type of `codes.get(1)`.
            castTypes.add(typed ? data.readInt() : -1);
            reply.writeNoException();
            // After the no-exception header, the result 0 is written, which the class comment
            // reads as OK.
            reply.writeInt(0);
            return true;
        }
    }

    /**
     * Set by `startShareService` and read by the tests after the calls.
     */
    private FakeCastService cast;
    /**
     * Kept so a test can change service state directly, as `openIsRefusedWhileTransferring` does
     * with `setAdvertMode`.
     */
    private MiShareService service;

    /** Installs the casting app (a version that keeps a session per client) and starts the share service. */
    private IMiShareService startShareService() {
        Context app = RuntimeEnvironment.getApplication();
        // The share interface is gated on this permission, so it is granted before the service is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.miui.mishare.PERMISSION.ALL");
        PackageInfo castApp = new PackageInfo();
        castApp.packageName = "com.drariro.service";
        castApp.applicationInfo = new ApplicationInfo();
        castApp.applicationInfo.packageName = "com.drariro.service";
        // The installed version code marks the casting app as the one that keeps a session per
        // client.
        castApp.setLongVersionCode(12040301);
        shadowOf(app.getPackageManager()).installPackage(castApp);
        cast = new FakeCastService();
        // Any bind to the cast action in the casting package resolves to this component and hands
        // back the `FakeCastService` binder, so no real casting app is needed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drariro.service.action.CAST_SERVICE").setPackage("com.drariro.service"),
                new ComponentName("com.drariro.service", "com.drariro.service.CastService"), cast);
        // Built only after the package and the bind route exist, so any lookup the service makes
        // during create already finds the casting app.
        service = Robolectric.buildService(MiShareService.class).create().get();
        // For a binder living in this process, `asInterface` returns the local stub, so calls run
        // synchronously on the test thread.
        return IMiShareService.Stub.asInterface(service.onBind(new Intent()));
    }

    /**
     * Registering a listener is what precedes the first cast call (`init`); its callback ignores
     * state changes because only the binder traffic is asserted.
     */
    private static IScreenThrowListener listener() {
        return new IScreenThrowListener.Stub() {
            @Override
            public void onStateChanged(int state) {
            }
        };
    }

    /** The share panel opens casting, stops connecting, and lets go of the casting app. */
    @Test
    public void openCloseAndReleaseReachTheCastingApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        IMiShareService share = startShareService();
        share.registerScreenThrowListener(listener());
        // Each idle drains the work the previous call posted, so the four binder calls arrive in
        // the order the test made them.
        shadowOf(Looper.getMainLooper()).idle();
        share.openScreenThrow();
        shadowOf(Looper.getMainLooper()).idle();
        share.closeScreenThrow();
        shadowOf(Looper.getMainLooper()).idle();
        share.unregisterScreenThrowListener();
        shadowOf(Looper.getMainLooper()).idle();

        // Trace: `codes` is expected as [first, first+6, first+5, first+1] and `castTypes` as [-1,
        // 1, 1, -1], so indexes 1 and 2 are the two typed calls.
        int first = IBinder.FIRST_CALL_TRANSACTION;
        // init, startWithUI(1), stopConnect(1), release
        assertEquals(Arrays.asList(first, first + 6, first + 5, first + 1), cast.codes);
        assertEquals(Integer.valueOf(1), cast.castTypes.get(1));
        assertEquals(Integer.valueOf(1), cast.castTypes.get(2));
        // Every call, including `init` and `release`, must identify the share app by its own
        // package name.
        for (String client : cast.clients) {
            assertEquals(app.getPackageName(), client);
        }
    }

    /** Rule: while a transfer holds a connection, casting is refused with a toast. */
    @Test
    public void openIsRefusedWhileTransferring() throws Exception {
        IMiShareService share = startShareService();
        share.registerScreenThrowListener(listener());
        shadowOf(Looper.getMainLooper()).idle();
        // Puts the service into the state the test treats as a transfer holding a connection
        // before casting is asked for.
        service.setAdvertMode(true, true);

        share.openScreenThrow();
        shadowOf(Looper.getMainLooper()).idle();

        // Only `init` from the registration reached the casting app; the refused open sends
        // nothing.
        assertEquals(Arrays.asList(IBinder.FIRST_CALL_TRANSACTION), cast.codes);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.can_not_transfer_when_screening),
                ShadowToast.getTextOfLatestToast());
    }
}
