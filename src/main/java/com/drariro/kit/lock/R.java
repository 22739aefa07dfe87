package com.drariro.kit.lock;

public final class R {

    private R() {
    }
}
