package app.task;

import static org.junit.Assert.assertEquals;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a task records of its peer device. */
@RunWith(RobolectricTestRunner.class)
public class TaskDeviceTest {

    /** The model code a peer advertises reads back as the codename that encodes to it. */
    @Test
    public void peerModelCodeGivesItsCodename() {
        MiShareTask task = new MiShareTask();
        task.taskId = "device-1";
        ShareTaskState state = TaskManager.getInstance().createTask(task, true);
        String[] codenames = {"haydnin", "haydn"};
        for (int i = 0; i < codenames.length; i++) {
            RemoteDevice device = new RemoteDevice.Builder().setDeviceId("peer").build();
            device.getExtras().putInt("dc", 8203 + i);
            TaskManager.getInstance().updateDevice(state, device);
            assertEquals(codenames[i], state.getStatus().deviceTypeName);
        }
    }
}
