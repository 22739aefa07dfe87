/*
 * Tests of the action content provider that an assistant calls with the method execute_action.
 * Each call carries a type URN naming the action, optional JSON input under "in" and an optional
 * request id. It returns a bundle with target_code, the echoed id as target_response_id, and JSON
 * output under target_out. The call helper builds those extras and stops on a null reply. The
 * tests cover switching the receive mode and the broadcast that follows, querying the mode, the
 * codes for unchanged, invalid or missing input, opening settings, and tap share on an SDK without
 * one-hop.
 */
package com.miui.mishare.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.miui.mishare.activity.MiShareSettingsActivity;
import com.miui.mishare.connectivity.SettingsUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionProviderTest {
    /**
     * Every call goes to this one authority. The action is chosen by the type extra, not by the
     * URI.
     */
    private static final Uri AUTHORITY = Uri.parse("content://com.miui.mishare.action");
    private static final String SWITCH =
            "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/switch]:0:1.0";
    private static final String QUERY =
            "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/query]:0:1.0";

    private static final String OPEN_SETTINGS =
            "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/share/open_settings]:0:1.0";
    private static final String TAP_SWITCH =
            "urn:aiot-spec-v3:com.mi.phones:action:[com.miui.mishare.connectivity/tapshare/switch]:0:1.0";

    /**
     * Input and request id are put into the extras only when they are non-null, so tests can also
     * see how the provider treats their absence.
     */
    private static Bundle call(ContentResolver resolver, String type, String in, String requestId) {
        Bundle extras = new Bundle();
        extras.putString("type", type);
        if (in != null) {
            extras.putString("in", in);
        }
        if (requestId != null) {
            extras.putString("action_request_id", requestId);
        }
        // The method name is fixed and the arg is null. Everything that varies travels in the
        // extras bundle.
        Bundle out = resolver.call(AUTHORITY, "execute_action", null, extras);
        assertNotNull(out);
        return out;
    }

    /** The assistant switches visibility to "same account" and the running service is told. */
    @Test
    public void switchActionBroadcastsNewStatusAndEchoesRequestId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsUtils.setCtaAgreed(app);
        // Mode 0 is stored first so that asking for 1 is a real change, not the unchanged case
        // that yields -10.
        SettingsUtils.setSwitchStatus(app, 0);

        // The input asks for status 1, and "req-7" must come back as target_response_id.
        Bundle out = call(app.getContentResolver(), SWITCH, "{\"status\":1}", "req-7");
        // Idling runs work posted to the main looper, so a broadcast sent from there is also
        // recorded before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, out.getInt("target_code"));
        assertEquals("req-7", out.getString("target_response_id"));
        // A target_code of 0 together with an output status of 0 means the switch succeeded.
        assertEquals(0, new JSONObject(out.getString("target_out")).getInt("status"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The loop keeps the last matching broadcast, so an earlier send of the same action does
        // not decide the check.
        Intent last = null;
        for (Intent intent : sent) {
            if ("com.miui.mishare.action.change_switch_status".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull(last);
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(1, last.getIntExtra("mishare_switch_state", -1));
    }

    /** Rules: the query reports the current mode; same status gives -10; bad input and no extras give -2. */
    @Test
    public void queryAndInputRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        SettingsUtils.setSwitchStatus(app, 2);

        // With mode 2 stored, the query must report 2, and support_list must also end with 2.
        JSONObject query = new JSONObject(call(resolver, QUERY, null, null).getString("target_out"));
        assertEquals(2, query.getInt("status"));
        assertEquals(2, query.getJSONArray("support_list").getInt(query.getJSONArray("support_list").length() - 1));

        // Asking for the mode already stored is not an error: target_code stays 0 and the output
        // status is -10.
        Bundle same = call(resolver, SWITCH, "{\"status\":2}", null);
        assertEquals(0, same.getInt("target_code"));
        assertEquals(-10, new JSONObject(same.getString("target_out")).getInt("status"));

        // Status 5 is not an accepted mode, "not json" cannot be parsed, and a null extras bundle
        // carries no type. In all three cases target_code itself is -2, not a status inside the
        // output.
        assertEquals(-2, call(resolver, SWITCH, "{\"status\":5}", null).getInt("target_code"));
        assertEquals(-2, call(resolver, SWITCH, "not json", null).getInt("target_code"));
        // The resolver is called directly here because the helper always builds an extras bundle.
        assertEquals(-2, resolver.call(AUTHORITY, "execute_action", null, null).getInt("target_code"));
    }

    /** Rules: open-settings starts the settings screen; tap share on a device without one-hop gives -11. */
    @Test
    public void openSettingsAndUnsupportedTapShare() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();

        // Open-settings takes no input. Success is status 0 in the output together with a recorded
        // activity start.
        Bundle open = call(resolver, OPEN_SETTINGS, null, null);
        assertEquals(0, new JSONObject(open.getString("target_out")).getInt("status"));
        // The start is read from the application's shadow, where starts made from a non-activity
        // context are recorded.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MiShareSettingsActivity.class.getName(), started.getComponent().getClassName());

        // One-hop needs an OS newer than the SDK these tests run on.
        Bundle tap = call(resolver, TAP_SWITCH, "{\"enable\":true}", null);
        // The call itself succeeds with code 0. The -11 inside the output reports that one-hop is
        // unavailable on this SDK.
        assertEquals(0, tap.getInt("target_code"));
        assertEquals(-11, new JSONObject(tap.getString("target_out")).getInt("status"));
        // An empty object has no enable field, which counts as bad input and gives -2.
        assertEquals(-2, call(resolver, TAP_SWITCH, "{}", null).getInt("target_code"));
    }
}
