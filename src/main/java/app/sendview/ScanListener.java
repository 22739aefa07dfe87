/*
 * Media-scan callback for one file of a ShareIntentBuilder run: each completed scan appends the
 * file's content URI, original mime type and path to the builder's shared list, and the latch
 * opens when that list reaches the input size.
 */
package app.sendview;

import android.net.Uri;

import com.miui.mishare.file.FileInfo;

import app.util2.MiShareLogger;
import app.util2.MediaScanUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

class ScanListener implements MediaScanUtil.MediaScanCallback {
    final RecvViewManager.ShareIntentBuilder builder;
    final FileInfo info;
    final List files;
    final CountDownLatch latch;

    ScanListener(RecvViewManager.ShareIntentBuilder builder, FileInfo info, List files, CountDownLatch latch) {
        this.builder = builder;
        this.info = info;
        this.files = files;
        this.latch = latch;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        MiShareLogger.info("RecvViewManager", "onScanCompleted uri: " + uri + " path: " + path);
        // Entries are added in the order the scans complete.
        builder.scannedFiles.add(new FileInfo(uri.toString(), this.info.mimeType, 1, path));
        // Release the waiting builder once every file has been scanned
        if (builder.scannedFiles.size() == this.files.size()) {
            this.latch.countDown();
        }
    }

    @Override
    public void onScanFailed(String path) {
    }
}
