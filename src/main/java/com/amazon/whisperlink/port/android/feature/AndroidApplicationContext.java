package com.amazon.whisperlink.port.android.feature;

import android.content.Context;

/**
 * Feature of the platform: the Context of the application that started it.
 */
public class AndroidApplicationContext {
    private final Context context;

    public AndroidApplicationContext(Context context) {
        this.context = context;
    }

    public Context getAndroidContext() {
        return context;
    }
}
