package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.nfcshare.view.recv.IslandView;
import com.miui.mishare.nfcshare.view.recv.ReceiveFocusNotification;
import com.miui.mishare.nfcshare.view.recv.RecvNotificationIntentFactory;

import app.mishare.util.MainHandler;
import app.notification.RemoteViewBuilder;
import app.share.notification.BaseSendNotification;
import app.share.notification.IslandSendNotification;
import app.share.notification.NormalSendNotification;
import app.share.notification.SendFocusNotification;
import app.task.ShareTaskState;
import app.util2.MiShareLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the transfer notifications (focus, island and send) and the channels they post to.
 * Notification ids are handed out in runs starting at the id given to the constructor; factories
 * made with the same first id share one run, so two live notifications never get the same id. All
 * notifications made here post and throttle their updates on the main thread's handler.
 */
public class NotificationFactory {
    private static final String TAG = "NotificationFactory";

    public static final String CHANNEL_HIGH = "mishare_files_notification";
    public static final String CHANNEL_LOW = "mishare_files_notification_low_priority";
    /** The channel id of older versions; removed when the current channels are created. */
    private static final String CHANNEL_OLD = "mishare_receive_files_notification";

    /** First ids of the two shared factories; ReceiveNotifier2 and the notifiers use 2019 on. */
    private static final int RECEIVE_FIRST_ID = 1000;
    private static final int SEND_FIRST_ID = 5000;

    /** One id run per first id, shared by every factory made with that first id. */
    private static final Map<Integer, AtomicInteger> ID_RUNS = new ConcurrentHashMap<>();

    private static volatile NotificationFactory instance;
    private static volatile NotificationFactory secondaryInstance;

    private final AtomicInteger nextId;
    private final NotificationIntentFactory intentFactory;

    public NotificationFactory(int firstId, NotificationIntentFactory intentFactory) {
        this.nextId = ID_RUNS.computeIfAbsent(firstId, AtomicInteger::new);
        this.intentFactory = intentFactory;
    }

    /**
     * The factory of the receive notifications driven by LyraShareListenerService: their buttons
     * go back to that service.
     */
    public static NotificationFactory getInstance() {
        if (instance == null) {
            synchronized (NotificationFactory.class) {
                if (instance == null) {
                    instance = new NotificationFactory(RECEIVE_FIRST_ID, new RecvNotificationIntentFactory());
                }
            }
        }
        return instance;
    }

    /**
     * The factory of the send notifications; send notifications build their own intents, so it has
     * no intent factory.
     */
    public static NotificationFactory getSecondaryInstance() {
        if (secondaryInstance == null) {
            synchronized (NotificationFactory.class) {
                if (secondaryInstance == null) {
                    secondaryInstance = new NotificationFactory(SEND_FIRST_ID, null);
                }
            }
        }
        return secondaryInstance;
    }

    /**
     * Creates the regular (high importance) and the low-priority file channels, silent and without
     * lights or badges, and removes the channel of older versions. Creating an existing channel
     * again only updates its name and description, so this is safe at every start.
     */
    public static void initChannels(Context context) {
        NotificationManager manager = getManager(context);
        if (manager == null) {
            MiShareLogger.error(TAG, "initChannels: no notification manager");
            return;
        }
        String name = context.getString(R.string.notification_channel_name);
        String description = context.getString(R.string.mishare_transefer_channel_desc);
        manager.createNotificationChannel(
                buildChannel(CHANNEL_HIGH, name, description, NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(
                buildChannel(CHANNEL_LOW, name, description, NotificationManager.IMPORTANCE_LOW));
        if (manager.getNotificationChannel(CHANNEL_OLD) != null) {
            manager.deleteNotificationChannel(CHANNEL_OLD);
        }
        MiShareLogger.info(TAG, "initChannels done");
    }

    private static NotificationChannel buildChannel(String id, String name, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setShowBadge(false);
        // Notification.VISIBILITY_PUBLIC: file names may show on the lock screen, as the system UI
        // shows transfer progress there.
        channel.setLockscreenVisibility(1);
        return channel;
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The handler every notification of this factory posts on: the main thread's, as the island
     * notification checks that it runs on the UI thread. Callers use it to order their own work
     * with the notification updates.
     */
    public Handler getHandler() {
        return MainHandler.getMainHandler();
    }

    private int allocateId() {
        return nextId.getAndIncrement();
    }

    private static Bitmap loadDefaultIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.file_icon_default);
    }

    /**
     * A focus-style receive notification under a fresh id; its compact view draws thumbnails and
     * the ring progress at the notification icon size, with the default file icon until a
     * thumbnail arrives.
     */
    public ReceiveFocusNotification createFocusNotification(Context context) {
        int thumbSize = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
        RemoteViewBuilder viewBuilder = new RemoteViewBuilder(context, thumbSize, loadDefaultIcon(context));
        int id = allocateId();
        MiShareLogger.debug(TAG, "createFocusNotification id=" + id);
        return new ReceiveFocusNotification(context, getManager(context), getHandler(), viewBuilder, intentFactory, id);
    }

    /**
     * An island-style receive notification under a fresh id.
     */
    public IslandView createIslandNotification(Context context) {
        int id = allocateId();
        MiShareLogger.debug(TAG, "createIslandNotification id=" + id);
        return new IslandView(context, getManager(context), getHandler(), id, intentFactory);
    }

    /**
     * A send notification for one task under a fresh id. style is the notification UI style of
     * FocusNotificationHelper: 2 gives the focus notification, 3 the island, and any other value
     * the normal notification.
     */
    public BaseSendNotification createSendNotification(Context context, int style, ShareTaskState state) {
        NotificationManager manager = getManager(context);
        int id = allocateId();
        MiShareLogger.debug(TAG, "createSendNotification style=" + style + " id=" + id);
        switch (style) {
            case 2: {
                int thumbSize = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
                RemoteViewBuilder viewBuilder = new RemoteViewBuilder(context, thumbSize, loadDefaultIcon(context));
                return new SendFocusNotification(context, manager, viewBuilder, getHandler(), id, state);
            }
            case 3:
                return new IslandSendNotification(context, manager, getHandler(), id, state);
            default:
                return new NormalSendNotification(context, manager, getHandler(), id, state);
        }
    }
}
