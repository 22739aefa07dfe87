/*
 * Robolectric tests for MiShareToolService. They bind it under different calling uids through
 * ShadowBinder and send JSON-RPC 2.0 requests to IAppToolProvider.handleRequest. setUp installs
 * "android" and an assistant package with the same signature, plus a stranger package with a
 * different one. It also makes bindService for MiShareService return a real MiShareService binder.
 * Calls that need the share service to answer run on a separate thread, while the test thread
 * idles the main looper until the call finishes. The tests cover refused callers and malformed
 * requests, a visibility switch, and a consent refusal.
 */
package com.miui.mishare.connectivity.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import com.lorlarix.apptoolsdk.aidl.IAppToolProvider;
import com.miui.mishare.activity.MiSharePermissionActivity;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.SettingsUtils;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MiShareToolServiceTest {
    /**
     * These uids serve both as the installed packages' uids and as the calling uid set on
     * ShadowBinder.
     */
    private static final int ASSISTANT_UID = 10123;
    private static final int STRANGER_UID = 10456;

    private Context app;

    /**
     * setPackagesForUid maps the uid back to the package, so a lookup of the calling uid finds the
     * package and its signature.
     */
    private static void install(ShadowPackageManager pm, String name, int uid, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[] {new Signature(signature)};
        pm.installPackage(info);
        pm.setPackagesForUid(uid, name);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The system assistant: a package signed like the platform. A stranger is signed otherwise.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // "android" at uid 1000 carries the same signature as the assistant, which gives the
        // assistant a platform-like signature to match against.
        install(pm, "android", 1000, "0a0b0c");
        install(pm, "com.example.assistant", ASSISTANT_UID, "0a0b0c");
        install(pm, "com.example.stranger", STRANGER_UID, "0d0e0f");
        // The tool service binds the app's own share service; hand it the real service's binder.
        MiShareService share = Robolectric.buildService(MiShareService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MiShareService.class), share.onBind(new Intent()));
    }

    /**
     * The calling uid is set before the service is built and bound. onBind may return null for a
     * refused caller, in which case this helper returns null instead of wrapping it.
     */
    private IAppToolProvider bindAs(int uid) {
        ShadowBinder.setCallingUid(uid);
        Intent intent = new Intent().setClassName(app, MiShareToolService.class.getName());
        MiShareToolService service = Robolectric.buildService(MiShareToolService.class, intent).create().get();
        // Idles the main looper so work posted during create, such as binding the share service,
        // runs before onBind.
        shadowOf(Looper.getMainLooper()).idle();
        IBinder binder = service.onBind(intent);
        return binder == null ? null : IAppToolProvider.Stub.asInterface(binder);
    }

    /**
     * Wraps the arguments in a tools/call request with id 7 for the manageFileTransfer tool. The
     * arguments are spliced in as raw text, so they must already be a valid JSON object.
     */
    private static String toolCall(String arguments) {
        return "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"manageFileTransfer\",\"arguments\":" + arguments + "}}";
    }

    /** Rules: a caller without the platform signature is refused; bad requests get JSON-RPC errors. */
    @Test
    public void callerCheckAndRequestErrors() throws Exception {
        assertNull(bindAs(STRANGER_UID));
        IAppToolProvider tool = bindAs(ASSISTANT_UID);
        // The binder came from the assistant, but the calling uid now belongs to the stranger. The
        // request is still refused with -32600, the JSON-RPC invalid-request code, which shows the
        // caller is checked on each call and not only at bind time.
        ShadowBinder.setCallingUid(STRANGER_UID);
        assertEquals(-32600, new JSONObject(tool.handleRequest(toolCall("{}")))
                .getJSONObject("error").getInt("code"));

        ShadowBinder.setCallingUid(ASSISTANT_UID);
        // tools/list draws -32601, the JSON-RPC method-not-found code.
        assertEquals(-32601, new JSONObject(tool.handleRequest("{\"id\":1,\"method\":\"tools/list\"}"))
                .getJSONObject("error").getInt("code"));
        // A missing or unknown action comes back as a normal result with isError true, not as a
        // JSON-RPC error object.
        JSONObject noAction = new JSONObject(tool.handleRequest(toolCall("{}"))).getJSONObject("result");
        assertTrue(noAction.getBoolean("isError"));
        JSONObject badAction = new JSONObject(tool.handleRequest(toolCall("{\"action\":\"fly\"}")))
                .getJSONObject("result");
        assertTrue(badAction.getBoolean("isError"));
    }

    /** The assistant turns visibility to "same account"; the share service applies it and the tool confirms. */
    @Test
    public void assistantSwitchesVisibilityToSameAccount() throws Exception {
        SettingsUtils.setCtaAgreed(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN",
                "android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS");
        // Starts from status 0, so a stored 1 afterwards can only come from this call.
        SettingsUtils.setSwitchStatus(app, 0);
        IAppToolProvider tool = bindAs(ASSISTANT_UID);

        // The assistant calls in on a binder thread; the share service answers on the main thread.
        FutureTask<String> call = new FutureTask<>(() -> tool.handleRequest(
                toolCall("{\"action\":\"toggle_switch\",\"switch_status\":\"same_account\"}")));
        new Thread(call).start();
        // Polls for up to 10 seconds, idling the main looper every 10 ms so the share service's
        // reply can run. get then waits at most one more second, and throws a TimeoutException if
        // the call has still not finished.
        long deadline = System.currentTimeMillis() + 10000;
        while (!call.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject result = new JSONObject(call.get(1, TimeUnit.SECONDS)).getJSONObject("result");

        // "same_account" is expected to be stored as status 1.
        assertEquals(1, SettingsUtils.getSwitchStatus(app));
        assertFalse(result.toString(), result.getBoolean("isError"));
    }

    /** Rule: without consent, discovery first opens the consent screen; a refusal there ends the call with an error. */
    @Test
    public void discoveryWithoutConsentAsksAndStopsOnRefusal() throws Exception {
        // The security centre activity is registered for the declare action with the default
        // category, so the consent screen's request resolves to it.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName securityCentre = new ComponentName("com.miui.securitycenter", "com.miui.securitycenter.Declare");
        pm.addActivityIfNotPresent(securityCentre);
        IntentFilter declare = new IntentFilter("miui.intent.action.SYSTEM_PERMISSION_DECLARE");
        declare.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(securityCentre, declare);
        // No consent is recorded in this test, so discovery has to ask for it first.
        IAppToolProvider tool = bindAs(ASSISTANT_UID);

        FutureTask<String> call = new FutureTask<>(() -> tool.handleRequest(
                toolCall("{\"action\":\"discover_devices\",\"timeout\":3}")));
        new Thread(call).start();
        Intent consent = null;
        long deadline = System.currentTimeMillis() + 10000;
        // Stops at the first activity started, which must be the consent screen.
        while (consent == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            consent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull(consent);
        assertEquals(MiSharePermissionActivity.class.getName(), consent.getComponent().getClassName());

        // The security centre's declaration screen answers "declined" (result 0).
        MiSharePermissionActivity screen = Robolectric.buildActivity(MiSharePermissionActivity.class, consent)
                .setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("miui.intent.action.SYSTEM_PERMISSION_DECLARE", asked.intent.getAction());
        // The declaration screen answers RESULT_CANCELED with no data.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // Reuses the earlier deadline, so both waits together share one 10-second budget.
        while (!call.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject result = new JSONObject(call.get(1, TimeUnit.SECONDS)).getJSONObject("result");

        assertTrue(result.getBoolean("isError"));
        // The error text must contain the refusal marker string.
        assertTrue(result.toString(), result.getJSONArray("content").getJSONObject(0).getString("text").contains("拒绝"));
        // The refusal leaves consent unrecorded.
        assertFalse(SettingsUtils.isCtaAgreed(app));
    }
}
