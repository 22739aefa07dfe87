/*
 * Names ShareController in this package without adding any methods.
 */
package app.lyra;

import app.task.ShareController;

public interface RemoteDeviceCallback extends ShareController {
}
