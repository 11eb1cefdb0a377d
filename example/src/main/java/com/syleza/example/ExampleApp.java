package com.syleza.example;

import android.app.Application;

import com.syleza.sdk.QG;

/** The example app: starts the SDK where an app does, in Application.onCreate. */
public class ExampleApp extends Application {

    static final String APP_ID = "example_app";
    static final String SENDER_ID = "123456789012";

    @Override
    public void onCreate() {
        super.onCreate();
        QG.initializeSdk(this, APP_ID, SENDER_ID);
    }
}
