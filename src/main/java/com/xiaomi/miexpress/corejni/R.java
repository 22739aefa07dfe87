package com.xiaomi.miexpress.corejni;

public final class R {
    private R() {}
}
