/*
 * An eagerly made, process-wide singleton. Its Context stays null until init, and a later init
 * replaces it for every reader.
 */
package com.vimedia.core.kinetic.api;

import android.content.Context;

/** Holds the Context that the host app hands in when it starts the module. */
public class CoreManager {
    private static final CoreManager INSTANCE = new CoreManager();
    private Context context;

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
