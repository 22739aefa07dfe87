package com.drariro.sdk.cast.v1;

import android.content.Context;

import com.drariro.sdk.cast.BaseCastClient;

/**
 * Cast client for cast service versions before Constants.DRARIRO_VERSION_SUPPORT_CLIENT_V2. These
 * services know one client per app, so requests carry no client id, and the service is bound as
 * soon as the client is made.
 */
public class DrariRoCastClientV1 extends BaseCastClient {
    public static final String DESCRIPTOR = "com.drariro.sdk.cast.IDrariRoCastService";

    public DrariRoCastClientV1(Context context) {
        super(context, DESCRIPTOR);
        bind();
    }
}
