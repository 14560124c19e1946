package com.brimetra.cardassessor.Utils;

import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CommonUtils {

    /**
     * With the system property api.base set (e.g. http://127.0.0.1:8080), https://HOST/PATH is
     * sent to api.base/HOST/PATH; without it the URL stays as written.
     */
    public static String getApiUrl(String url) {
        String base = System.getProperty("api.base");
        return base == null || url == null || !url.startsWith("https://") ? url : base + "/" + url.substring(8);
    }

    public static UserResponseInfo getUserInfo() {
        String userInfo = PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY");
        return new Gson().fromJson(userInfo, UserResponseInfo.class);
    }

    public static byte[] readBytesFromFile(String filePath) {
        try {
            return Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
