/*
 * Exercises the transfer notification layer under Robolectric by registering a TransferUiDomain on
 * the TaskManager singleton, feeding task events through that singleton, draining the main looper,
 * and then inspecting posted notifications, their actions and intents, and sent broadcasts through
 * shadows. Each check follows an idle of the main looper, so work the domain posted there has run.
 * TaskManager is process-wide, so a test that adds the domain as a listener also removes it, and
 * tasks use distinct ids so findTask in one test cannot match another test's task.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.task.ShareTaskState;
import app.task.TaskManager;
import app.notification2.Notifier;

@RunWith(RobolectricTestRunner.class)
public class TransferUiDomainTest {

    /**
     * Flattens the buttons of every posted notification into "title->intent action" strings,
     * reading each action from the Intent that the shadow saved for its PendingIntent;
     * notifications with no actions add nothing, so an empty list means no posted notification has
     * a button.
     */
    private static List<String> actions(NotificationManager nm) {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions != null) {
                for (Notification.Action a : n.actions) {
                    // String.valueOf turns a null title into "null" instead of throwing.
                    out.add(String.valueOf(a.title) + "->" + shadowOf(a.actionIntent).getSavedIntent().getAction());
                }
            }
        }
        return out;
    }

    /** A send task of one file to "peer", as the task manager holds it. */
    private static ShareTaskState createSendTask(String taskId) {
        MiShareTask task = new MiShareTask();
        task.taskId = taskId;
        task.count = 1;
        task.device = new RemoteDevice.Builder().setDeviceId("peer").build();
        // The state is registered in the singleton, so a later findTask returning null shows it
        // was removed.
        return TaskManager.getInstance().createTask(task, true);
    }

    /** A send task's start, progress and success are shown as a notification, the start with its cancel action. */
    @Test
    public void sendTaskNotificationFollowsTask() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        TransferUiDomain ui = new TransferUiDomain(app);
        TaskManager.getInstance().addListener(ui);
        ShareTaskState state = createSendTask("send-1");

        // Starting the task must post exactly one notification that carries a cancel action; the
        // action list is the failure message.
        ui.showTaskStarted(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(actions(nm).toString(), actions(nm).stream().anyMatch(a -> a.endsWith("->com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK")));

        // The regex accepts one or two digits with no leading zero followed by "%", so "50%"
        // passes while "0%" and "100%" fail; it checks for a partial percentage rather than the
        // exact figure.
        TaskManager.getInstance().onProgressChanged(state, 50, 100);
        shadowOf(Looper.getMainLooper()).idle();
        Notification progress = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(progress.extras.getBoolean("isProgressing"));
        assertTrue(String.valueOf(progress.extras.get(Notification.EXTRA_SUB_TEXT)).matches("[1-9][0-9]?%"));

        // After the files-selected event, idleFor advances the looper clock by ten seconds, so
        // delayed messages in that window also run before the checks.
        TaskManager.getInstance().onFilesSelected(state);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // There is still a single notification, now out of the progress state and with no buttons,
        // and the manager no longer holds the task.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertFalse(done.extras.getBoolean("isProgressing"));
        assertTrue("no cancel action once sent: " + actions(nm), actions(nm).isEmpty());
        assertEquals(null, TaskManager.getInstance().findTask("send-1"));
        TaskManager.getInstance().removeListener(ui);
    }

    /** Receive side: an offer arriving while the screen is locked is shown as a waiting notification that opens the prompt. */
    @Test
    public void incomingOfferOnLockedScreenPostsWaitingNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The KeyguardManager shadow is put in restricted input mode, which here stands for the
        // locked screen.
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        // The receive side is driven through the domain's Notifier directly, without going through
        // TaskManager.
        Notifier notifier = new TransferUiDomain(app).getNotificationHelper();
        MiShareTask task = new MiShareTask();
        task.taskId = "recv-1";
        task.count = 1;
        android.os.Bundle extras = new android.os.Bundle();
        task.device = new RemoteDevice.Builder().setDeviceId("peer").putExtras(extras).build();
        com.miui.mishare.Mission mission = new com.miui.mishare.Mission(false, "recv-1", "a.png", "image/png", 1, 3, 0, 0, null);

        // showReceive is followed by onReceiveIntent with an intent carrying the same task and
        // mission, as the offer would arrive.
        notifier.showReceive(app, task, mission);
        android.content.Intent offer = new android.content.Intent().putExtra("task", task).putExtra("mission", mission);
        notifier.onReceiveIntent(app, offer, null, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The content intent targets the service with the receive-click action; getIntExtra
        // defaults to 0, so a missing task_status fails the check against 1.
        android.content.Intent click = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK", click.getAction());
        assertEquals("com.miui.mishare.connectivity.MiShareService", click.getComponent().getClassName());
        assertEquals(1, click.getIntExtra("task_status", 0));
    }

    /** A send that fails to connect because the secondary Wi-Fi is in use (code 9) shows the settings dialog and ends the task, with no message in the state broadcast. */
    @Test
    public void sendConnectFailureWithSecondaryWifiInUseEndsTask() {
        Application app = RuntimeEnvironment.getApplication();
        TransferUiDomain ui = new TransferUiDomain(app);
        TaskManager.getInstance().addListener(ui);
        ShareTaskState state = createSendTask("send-9");
        // The status holds the same error type and code that onRemoteError receives below, so code
        // 9 reaches the domain through either path.
        state.getStatus().errorType = 0;
        state.getStatus().error = 9;

        TaskManager.getInstance().onRemoteError(state, 0, 9, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is removed before the assertions, so it is gone even when a check fails.
        TaskManager.getInstance().removeListener(ui);

        assertEquals(null, TaskManager.getInstance().findTask("send-9"));
        // findFirst().get() throws when no TASK_STATE broadcast was sent, which fails the test.
        android.content.Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.miui.mishare.connectivity.TASK_STATE".equals(i.getAction())).findFirst().get();
        // getIntExtra defaults to 0, so a broadcast that lacks the state extra cannot pass the
        // check against 3.
        assertEquals(3, broadcast.getIntExtra("state", 0));
        assertFalse(broadcast.hasExtra("send_fail_msg"));
    }
}
