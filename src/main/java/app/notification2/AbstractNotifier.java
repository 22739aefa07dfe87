/*
 * Shared base for receive notifiers: keeps a per-task boolean flag keyed by task id, plus task and
 * mission objects keyed by notification id, and builds the receive, refuse and cancel actions.
 * Each action wraps a broadcast PendingIntent aimed at this app's own package that carries the
 * task under the "task" extra. Subclasses register a task with putTaskAndMission when they show
 * it, then look it up later with getTask by the same id.
 */
package app.notification2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.util.SparseArray;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.connectivity.R;

import app.util2.DeviceUtil;

import java.util.HashMap;

public abstract class AbstractNotifier implements Notifier {
    /**
     * Task id to Boolean; read through getFlag, which treats a missing entry as false.
     */
    private final HashMap flags = new HashMap<>();
    /**
     * Keyed by notification id and filled in pairs with missions by putTaskAndMission, so the same
     * id finds both.
     */
    protected final SparseArray tasks = new SparseArray<>();
    protected final SparseArray missions = new SparseArray<>();

    @Override
    public void setFlag(String taskId, boolean value) {
        flags.put(taskId, value);
    }

    public MiShareTask getTask(int id) {
        // Returns null when nothing was registered under this id.
        return (MiShareTask) tasks.get(id);
    }

    /**
     * Builds its intent with createRefusePendingIntent, so tapping cancel sends the same refuse
     * broadcast as the refuse action.
     */
    protected Notification.Action createCancelAction(Context context, int id, MiShareTask task) {
        Icon icon = Icon.createWithResource(context, R.drawable.ic_notification_small_icon);
        PendingIntent intent = createRefusePendingIntent(context, id, task);
        return new Notification.Action.Builder(icon, context.getString(R.string.cancel_receive), intent).build();
    }

    protected String getDeviceName(Context context, MiShareTask task) {
        // A null task passes a null device on rather than dereferencing it.
        if (task == null) {
            return DeviceUtil.getDeviceDisplayName(context, null);
        }
        return DeviceUtil.getDeviceDisplayName(context, task.device);
    }

    protected Notification.Action createReceiveAction(Context context, int id, MiShareTask task) {
        Icon icon = Icon.createWithResource(context, R.drawable.ic_notification_small_icon);
        PendingIntent intent = createReceivePendingIntent(context, id, task);
        return new Notification.Action.Builder(icon, context.getString(R.string.receive_file), intent).build();
    }

    /**
     * The id is the request code. PendingIntents match on action and request code, not extras, so
     * FLAG_UPDATE_CURRENT replaces the task extra of an earlier intent with the same id. Receive
     * and refuse use different actions, so one notification id can hold both.
     */
    public PendingIntent createReceivePendingIntent(Context context, int id, MiShareTask task) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.RECEIVE_TASK");
        intent.setPackage(context.getPackageName());
        bundle.putParcelable("task", task);
        intent.putExtras(bundle);
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected Notification.Action createRefuseAction(Context context, int id, MiShareTask task) {
        Icon icon = Icon.createWithResource(context, R.drawable.ic_notification_small_icon);
        PendingIntent intent = createRefusePendingIntent(context, id, task);
        return new Notification.Action.Builder(icon, context.getString(R.string.refuse_file), intent).build();
    }

    public PendingIntent createRefusePendingIntent(Context context, int id, MiShareTask task) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.REFUSE_TASK");
        intent.setPackage(context.getPackageName());
        bundle.putParcelable("task", task);
        intent.putExtras(bundle);
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean getFlag(String taskId) {
        Boolean value = (Boolean) flags.get(taskId);
        // Unboxes only when present, so unknown ids read as false.
        return value != null && value;
    }

    public void putTaskAndMission(MiShareTask task, Mission mission, int id) {
        tasks.put(id, task);
        missions.put(id, mission);
    }
}
