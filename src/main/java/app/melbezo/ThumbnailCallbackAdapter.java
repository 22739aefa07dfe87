/*
 * Adapts an IThumbnailCallback, as stored by requestThumbnail, to the IThumbnailCallback2 binder
 * interface that getThumbnail expects, forwarding the thumbnail bytes unchanged and dropping them
 * when no callback was registered.
 */
package app.melbezo;

import android.os.RemoteException;

import com.miui.mishare.IThumbnailCallback;
import com.miui.mishare.IThumbnailCallback2;

class ThumbnailCallbackAdapter extends IThumbnailCallback2.Stub {

    final MelbeZoManager.ShareStateMachine.EnabledState enabledState;

    final IThumbnailCallback thumbnailCallback;

    ThumbnailCallbackAdapter(MelbeZoManager.ShareStateMachine.EnabledState enabledState, IThumbnailCallback iThumbnailCallback) {
        this.thumbnailCallback = iThumbnailCallback;
        this.enabledState = enabledState;
    }

    @Override
    public void onThumbnail(byte[] thumbnail) throws RemoteException {
        IThumbnailCallback iThumbnailCallback = this.thumbnailCallback;
        if (iThumbnailCallback != null) {
            iThumbnailCallback.onThumbnail(thumbnail);
        }
    }
}
