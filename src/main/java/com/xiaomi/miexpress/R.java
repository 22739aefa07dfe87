package com.xiaomi.miexpress;

public final class R {
    private R() {}
}
