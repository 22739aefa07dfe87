/*
 * Holds one default Gson instance, built once when the class loads and returned to every caller.
 */
package com.miui.mishare.connectivity.pc.send;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class GsonProvider {
    private static final Gson gson = new GsonBuilder().create();

    public static Gson getGson() {
        return gson;
    }
}
