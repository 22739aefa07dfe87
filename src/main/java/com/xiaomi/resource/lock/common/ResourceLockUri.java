/*
 * Content provider address for the resource lock, parsed once as a shared constant.
 */
package com.xiaomi.resource.lock.common;

import android.net.Uri;

public interface ResourceLockUri {
    Uri CONTENT_URI = Uri.parse("content://com.xiaomi.resource.lock");
}
