package com.xiaomi.xms.base;

import android.net.Uri;

/**
 * App-store link to the service framework package that hosts the core service, offered when that
 * package is missing or too old.
 */
public final class MarketLinks {
    public static final String CORE_PACKAGE = "com.xiaomi.xmsf";
    public static final Uri MARKET_URI = Uri.parse("market://details?id=" + CORE_PACKAGE);

    private MarketLinks() {
    }
}
