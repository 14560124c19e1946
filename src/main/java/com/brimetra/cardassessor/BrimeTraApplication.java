/*
 * Runs once per process before any activity: it stores the application context in a static field
 * for code that holds no Context, initialises the Facebook and Instabug SDKs, and registers three
 * ParseObject subclasses.
 */
package com.brimetra.cardassessor;

import android.app.Application;
import android.content.Context;

import com.brimetra.cardassessor.Model.RequestModel.LiveChatInfo;
import com.brimetra.cardassessor.Model.RequestModel.SaleItem;
import com.brimetra.cardassessor.Model.ResponseModel.LiveBreak;
import com.facebook.FacebookSdk;
import com.instabug.library.Instabug;
import com.parse.ParseObject;

public class BrimeTraApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppContext returns a non-null context once onCreate has run; before
        // that it returns null.
        mContext = getApplicationContext();
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.setClientToken("YOUR_FACEBOOK_CLIENT_TOKEN");
        FacebookSdk.sdkInitialize(this);
        new Instabug.Builder(this, "YOUR_INSTABUG_APP_TOKEN").build();
        ParseObject.registerSubclass(LiveBreak.class);
        ParseObject.registerSubclass(LiveChatInfo.class);
        ParseObject.registerSubclass(SaleItem.class);
    }

    public static Context getAppContext() {
        return mContext;
    }
}
