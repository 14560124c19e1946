package com.brimetra.cardassessor;

import android.app.Application;
import android.content.Context;

public class BrimeTraApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mContext;
    }
}
