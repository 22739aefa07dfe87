package com.drariro.sdk.cast.v2;

import android.content.Context;
import android.os.Parcel;

import com.drariro.sdk.cast.BaseCastClient;

/**
 * Cast client for newer cast services, which keep one session per client id: every request starts
 * with the id, so several clients of one app stay apart. Binding can wait for the first request
 * (shouldBind false).
 */
public class DrariRoCastClientV2 extends BaseCastClient {
    public static final String DESCRIPTOR = "com.drariro.sdk.cast.IDrariRoCastServiceV2";

    private final String clientId;

    public DrariRoCastClientV2(Context context, boolean shouldBind, String clientId) {
        super(context, DESCRIPTOR);
        this.clientId = clientId;
        if (shouldBind) {
            bind();
        }
    }

    @Override
    protected void writeHeader(Parcel data) {
        data.writeString(this.clientId);
    }
}
