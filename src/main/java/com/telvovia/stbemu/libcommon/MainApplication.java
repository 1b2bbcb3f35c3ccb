package com.telvovia.stbemu.libcommon;

import android.app.Application;
import android.content.Context;

/**
 * The global object of the app, created by the application class at start.
 */
public class MainApplication {
    private static MainApplication instance;
    private final Application application;

    public MainApplication(Application application) {
        this.application = application;
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.application.getApplicationContext();
    }
}
