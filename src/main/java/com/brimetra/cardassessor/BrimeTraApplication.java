package com.brimetra.cardassessor;

import android.app.Application;
import android.content.Context;

import com.brimetra.cardassessor.Model.RequestModel.LiveChatInfo;
import com.brimetra.cardassessor.Model.RequestModel.SaleItem;
import com.brimetra.cardassessor.Model.ResponseModel.LiveBreak;
import com.parse.ParseObject;

public class BrimeTraApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        ParseObject.registerSubclass(LiveBreak.class);
        ParseObject.registerSubclass(LiveChatInfo.class);
        ParseObject.registerSubclass(SaleItem.class);
    }

    public static Context getAppContext() {
        return mContext;
    }
}
